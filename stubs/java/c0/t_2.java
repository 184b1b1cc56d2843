// Stand-in for Firebase Installations' entry object named by the decompiled fragment in
// MultiTask (its id store d and the call j() that fetches the id again).
package c0;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class t_2 {
    public Object d;
    public final TaskCompletionSource<String> id = new TaskCompletionSource<>();

    public Task<String> j() {
        return id.getTask();
    }
}
