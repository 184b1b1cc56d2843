// Stand-in for a completer that holds its target in c_3 and takes a failure through n(),
// named by the decompiled fragments MultiTask.postRequest and TaskRunnable kind 5.
package w0;

public final class c_2 {
    public Object c_3;
    public Throwable failure;

    public boolean n(Throwable error) {
        failure = error;
        return true;
    }
}
