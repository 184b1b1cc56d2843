// Stand-in for Firebase's component description (com.google.firebase.components.Component, whose
// constructor is private), used by app.support.ServiceUtils.
package app.components;

import com.google.firebase.components.ComponentFactory;

import java.util.Set;

public final class ComponentSpec<T> {
    public final String name;
    public final Set<?> provided;
    public final Set<?> dependencies;
    public final int instantiation;
    public final int type;
    public final ComponentFactory<?> factory;
    public final Set<?> publishedEvents;

    /**
     * Accepts a null factory, unlike Firebase's Component.Builder.build, which throws when none
     * was set.
     */
    public ComponentSpec(String name, Set<?> provided, Set<?> dependencies, int instantiation, int type, ComponentFactory<?> factory, Set<?> publishedEvents) {
        this.name = name;
        this.provided = provided;
        this.dependencies = dependencies;
        this.instantiation = instantiation;
        this.type = type;
        this.factory = factory;
        this.publishedEvents = publishedEvents;
    }
}
