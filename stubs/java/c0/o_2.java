// Stand-in for Firebase components' lazy set (com.google.firebase.components.LazySet, not
// public), named by the decompiled fragment TaskRunnable kind 3: providers wait in a until the
// values set b exists.
package c0;

import java.util.Set;

public final class o_2 {
    public final Set<Object> a = new java.util.HashSet<>();
    public Set<Object> b;
}
