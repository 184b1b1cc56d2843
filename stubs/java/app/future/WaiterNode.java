// Stand-in for Guava's AbstractFuture waiter node, named by the decompiled fragment
// app.support.ServiceUtils.
package app.future;

public final class WaiterNode {
}
