// Stand-in for Firebase components' optional provider (com.google.firebase.components
// .OptionalProvider, not public), used by the library code in TaskRunnable kind 2.
package components;

import com.google.firebase.inject.Deferred;

public final class OptionalProvider {
    /** Marks a provider that has not been given yet. */
    public static final Object EMPTY_PROVIDER = new Object();
    public Deferred.DeferredHandler handler;
    public Object delegate = EMPTY_PROVIDER;
}
