// Stand-in for Guava's AbstractFuture internals (its null marker, its atomic helper and its
// completion step), used by the library code in app.support.ServiceUtils and TaskRunnable kind 5.
package app.future;

import app.support.ServiceUtils;

public class SettableResult {
    public static final Object NULL = new Object();
    public static ServiceUtils ATOMIC_HELPER;

    public static void complete(SettableResult future) {
    }
}
