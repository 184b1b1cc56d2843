// Stand-in for a Firebase future built on Guava's AbstractFuture, named by the decompiled
// fragment TaskRunnable kind 5.
package d0;

import app.future.SettableResult;

public final class i_2 extends SettableResult {
}
