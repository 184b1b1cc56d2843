// Stand-in for a Firebase future built on Guava's AbstractFuture, used by the library code in
// TaskRunnable kind 5.
package concurrent;

import app.future.SettableResult;

public final class FirebaseFuture extends SettableResult {
}
