// Stand-in for datatransport's SQLite event store (com.google.android.datatransport.runtime
// .scheduling.persistence.SQLiteEventStore, whose members are private), used by the library code
// in MultiTask, TaskRunner and ActivityTask. Critical sections run on the calling thread.
package transport;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.datatransport.runtime.time.Clock;

import java.util.ArrayList;
import java.util.List;

public class SQLiteEventStore implements SynchronizationGuard {
    public SQLiteDatabase database;
    public Clock wallClock = System::currentTimeMillis;
    public Config config = new Config();
    public final List<Object> dropped = new ArrayList<>();

    /** The store's settings. */
    public static final class Config {
        /** The age in milliseconds after which events are cleaned up. */
        public long eventCleanUpAge;
    }

    public SQLiteDatabase getDb() {
        return database;
    }

    /** Reads the cursor through the section and closes it. */
    public static Object tryWithCursor(Cursor cursor, StoreSection section) {
        try {
            return section.execute();
        } finally {
            cursor.close();
        }
    }

    public void recordLogEventDropped(long count, LogEventDropped.Reason reason, String transportName) {
        dropped.add(transportName + ":" + reason + ":" + count);
    }

    /** The transport contexts that have pending events. */
    public Iterable<?> inTransaction(StoreQuery query) {
        return new ArrayList<>();
    }

    @Override
    public <T> T runCriticalSection(SynchronizationGuard.CriticalSection<T> section) {
        return section.execute();
    }
}
