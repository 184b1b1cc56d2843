// Stand-in for Guava's AbstractFuture listener node, used by
// app.support.ServiceUtils.
package app.future;

public final class ResultListener {
}
