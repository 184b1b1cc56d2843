// Stand-in for the Firebase request object that MultiTask's continuation retries (its
// installations and the call that fetches the id again), used by the library code in MultiTask.
package installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class IdRequest {
    public Object installations;
    public final TaskCompletionSource<String> id = new TaskCompletionSource<>();

    public Task<String> fetchId() {
        return id.getTask();
    }
}
