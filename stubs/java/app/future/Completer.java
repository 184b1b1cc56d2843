// Stand-in for the completer of a Firebase future (it holds the future it completes and takes a
// failure through setException), used by the library code in TaskRunnable kind 5.
package app.future;

import concurrent.FirebaseFuture;

public final class Completer {
    public FirebaseFuture future;
    public Throwable failure;

    public boolean setException(Throwable error) {
        failure = error;
        return true;
    }
}
