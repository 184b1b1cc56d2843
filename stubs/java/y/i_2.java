// Stand-in for datatransport's SQLite event store (com.google.android.datatransport.runtime
// .scheduling.persistence.SQLiteEventStore, whose members are private), named by the decompiled
// fragments MultiTask, TaskRunner and ActivityTask. Critical sections run on the calling thread.
package y;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.ArrayList;
import java.util.List;

public class i_2 {
    public SQLiteDatabase database;
    public Clock c = System::currentTimeMillis;
    public Config e = new Config();
    public final List<Object> dropped = new ArrayList<>();

    /** The store's clock; a() is the time in milliseconds. */
    public interface Clock {
        long a();
    }

    /** The store's settings; d is the age after which events are cleaned up. */
    public static final class Config {
        public long d;
    }

    public SQLiteDatabase a() {
        return database;
    }

    /** Reads the cursor through the function and closes it. */
    public static Object h(Cursor cursor, u0.q_2 function) {
        try {
            return function.execute();
        } finally {
            cursor.close();
        }
    }

    public void e(long count, LogEventDropped.Reason reason, String transportName) {
        dropped.add(transportName + ":" + reason + ":" + count);
    }

    /** The transport contexts that have pending events. */
    public Iterable<?> c(Z.i_2 query) {
        return new ArrayList<>();
    }

    public <T> T f(SynchronizationGuard.CriticalSection<T> section) {
        return section.execute();
    }
}
