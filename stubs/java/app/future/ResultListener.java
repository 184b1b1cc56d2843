// Stand-in for Guava's AbstractFuture listener node, named by the decompiled fragment
// app.support.ServiceUtils.
package app.future;

public final class ResultListener {
}
