// Stand-in for Guava's AbstractFuture internals (its null marker, its atomic helper and its
// completion step), named by the decompiled fragments app.support.ServiceUtils and TaskRunnable
// kind 5.
package app.future;

import app.support.ServiceUtils;

public class SettableResult {
    public static final Object h = new Object();
    public static ServiceUtils g;

    public static void c(SettableResult future) {
    }
}
