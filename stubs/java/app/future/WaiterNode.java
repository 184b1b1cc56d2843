// Stand-in for Guava's AbstractFuture waiter node, used by
// app.support.ServiceUtils.
package app.future;

public final class WaiterNode {
}
