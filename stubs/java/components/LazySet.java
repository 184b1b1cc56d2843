// Stand-in for Firebase components' lazy set (com.google.firebase.components.LazySet, not
// public), used by the library code in TaskRunnable kind 3: providers wait in providers until
// the set of values, actualSet, exists.
package components;

import java.util.Set;

public final class LazySet {
    public final Set<Object> providers = new java.util.HashSet<>();
    public Set<Object> actualSet;
}
