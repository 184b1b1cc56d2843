package app.learner.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.google.android.datatransport.cct.internal.BatchedLogRequest;
import com.google.android.datatransport.cct.internal.LogResponse;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.logging.Logging;
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.installations.FirebaseInstallationsApi;

import messaging.ServiceIntent;

import org.weldevo.schoolos.learner.MainActivity;

/**
 * Task callbacks sharing one shape; the kind field selects the behaviour.
 */
public final class MultiTask implements OnSuccessListener, ComponentFactory, Continuation, OnCompleteListener, SynchronizationGuard.CriticalSection {

    /**
     * kind picks the branch in execute(), onSuccess() and onComplete(), and payload must have the
     * type that branch casts to. A mismatched pair throws ClassCastException when the callback runs.
     */
    public final int kind;
    public final Object payload;

    public MultiTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public Object create(ComponentContainer container) {
        return this.payload;
    }

    @Override
    public Object execute() {
        // Kinds 8, 9 and 10 each run inside their own transaction. Any other kind takes the
        // default branch.
        switch (kind) {
            case 8: {
                // Reads the dropped-event counters inside a transaction.
                y.i_2 store = (y.i_2) (ClientHealthMetricsStore) payload;
                int unused = u.a_2.e;
                u0.A_2 logsToBeDropped = new u0.A_2();
                logsToBeDropped.c = null;
                logsToBeDropped.d = new ArrayList<>();
                logsToBeDropped.e = null;
                logsToBeDropped.b = "";
                HashMap logRequestMap = new HashMap();
                SQLiteDatabase db = store.a();
                // endTransaction in the finally block rolls back unless setTransactionSuccessful
                // was reached, so a failing query commits nothing.
                db.beginTransaction();
                try {
                    u.a_2 queryResult = (u.a_2) y.i_2.h(db.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", new String[0]), new u0.q_2(store, logRequestMap, logsToBeDropped, 4));
                    db.setTransactionSuccessful();
                    return queryResult;
                } finally {
                    db.endTransaction();
                }
            }
            case 9: {
                // Records and deletes events older than the retention window.
                y.i_2 store = (y.i_2) (EventStore) payload;
                // This is the cutoff. For example, if store.c.a() returns 100000 and store.e.d is
                // 60000, rows with timestamp_ms below 40000 are counted and then deleted.
                long timeMs = store.c.a() - store.e.d;
                SQLiteDatabase writableDatabase = store.a();
                writableDatabase.beginTransaction();
                try {
                    // The count query and the delete share one args array, so the rows counted are
                    // exactly the rows deleted.
                    String[] args = {String.valueOf(timeMs)};
                    Cursor rawQuery = writableDatabase.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", args);
                    try {
                        // There is one row per transport_name. Each count is recorded before the
                        // delete, because the rows are gone afterwards.
                        while (rawQuery.moveToNext()) {
                            store.e(rawQuery.getInt(0), LogEventDropped.Reason.MESSAGE_TOO_OLD, rawQuery.getString(1));
                        }
                    } finally {
                        // The cursor is closed even if store.e throws, and before the delete runs
                        // on the same database.
                        rawQuery.close();
                    }
                    int delete = writableDatabase.delete("events", "timestamp_ms < ?", args);
                    writableDatabase.setTransactionSuccessful();
                    // Returns the number of deleted rows, which is 0 when nothing is older than
                    // the cutoff.
                    return Integer.valueOf(delete);
                } finally {
                    writableDatabase.endTransaction();
                }
            }
            case 10: {
                y.i_2 store = (y.i_2) ((x.i_2) payload).i;
                SQLiteDatabase writableDatabase = store.a();
                writableDatabase.beginTransaction();
                try {
                    // Clearing the counters and stamping the upload time share a transaction, so
                    // either both persist or neither does.
                    writableDatabase.compileStatement("DELETE FROM log_event_dropped").execute();
                    // The value is a long from store.c.a(), so it is concatenated into the
                    // statement without quoting.
                    writableDatabase.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.c.a()).execute();
                    writableDatabase.setTransactionSuccessful();
                    return null;
                } finally {
                    writableDatabase.endTransaction();
                }
            }
            default: {
                x.j serviceTask = (x.j) payload;
                for (TransportContext transportContext : (Iterable<TransportContext>) ((y.i_2) serviceTask.b).c(new Z.i_2(20))) {
                    serviceTask.c.schedule(transportContext, 1, false);
                }
                return null;
            }
        }
    }

    @Override
    public Object then(Task task) {
        c0.t_2 prefsEntry = (c0.t_2) payload;
        // Only a failed task whose message contains "FID_ALREADY_USED:" is retried. Successes and
        // other failures return the original task.
        if (!task.isSuccessful()) {
            Throwable error = task.getException();
            if (error != null && !TextUtils.isEmpty(error.getMessage()) && error.getMessage().contains("FID_ALREADY_USED:")) {
                Log.w("FirebaseMessaging", "FID_ALREADY_USED Detected. Retrying with FID cache clearing!");
                ((p0.c_2) (FirebaseInstallationsApi) prefsEntry.d).c.i().delete();
                return prefsEntry.j();
            }
        }
        return task;
    }

    @Override
    public void onSuccess(Object result) {
        // Kind 0 expects a PushSetupCallback payload. Every other kind expects an
        // ActivityCallback.
        switch (kind) {
            case 0: {
                PushSetupCallback pushSetupCallback = (PushSetupCallback) payload;
                int unused = MainActivity.VERSION_CODE_UNUSED;
                pushSetupCallback.invoke(result);
                return;
            }
            default: {
                ActivityCallback activityCallback = (ActivityCallback) payload;
                int unused = MainActivity.VERSION_CODE_UNUSED;
                activityCallback.invoke(result);
            }
        }
    }

    @Override
    public void onComplete(Task task) {
        // Kind 5 expects an Intent, kind 6 a ServiceIntent, and every other kind a ScheduledFuture.
        switch (kind) {
            case 5: {
                Intent intent = (Intent) payload;
                u0.J_2.b(intent);
                return;
            }
            case 6: {
                ServiceIntent serviceIntent = (ServiceIntent) payload;
                serviceIntent.completion.trySetResult(null);
                return;
            }
            default: {
                ScheduledFuture scheduledFuture = (ScheduledFuture) payload;
                // false means a run already in progress is not interrupted; only a pending run is
                // stopped.
                scheduledFuture.cancel(false);
            }
        }
    }

    /**
     * Failures while opening or writing are turned into results: 500 when the host cannot be
     * reached, 400 for encoding or other write errors. Exceptions while reading the response
     * propagate.
     */
    public p.b_2 postRequest(D0.f_2 transportRequest) throws IOException {
        p.c_2 backendAdapter = (p.c_2) payload;
        URL url = (URL) transportRequest.c;
        String tag = "TRuntime." + "CctTransportBackend";
        if (Log.isLoggable(tag, 4)) {
            Log.i(tag, String.format("Making request to: %s", url));
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        // The connect timeout is fixed at 30 seconds. The read timeout comes from
        // backendAdapter.g.
        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setReadTimeout(backendAdapter.g);
        httpURLConnection.setDoOutput(true);
        // Redirects are not followed here. A 301, 302 or 307 is returned with its Location so the
        // caller decides.
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/");
        // This header must match the GZIPOutputStream that wraps the body below.
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = (String) transportRequest.e_3;
        // The key header is sent only when a key is present.
        if (apiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        // Writes the body as gzipped JSON; connection failures map to 500, encoding failures to 400.
        try {
            OutputStream outputStream = httpURLConnection.getOutputStream();
            try {
                OutputStream gZIPOutputStream = new GZIPOutputStream(outputStream);
                try {
                    w0.c_2 encoder = backendAdapter.a;
                    BatchedLogRequest body = (BatchedLogRequest) transportRequest.d_3;
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(gZIPOutputStream));
                    j0.d_2 codecConfig = (j0.d_2) encoder.c_3;
                    j0.e_2 jsonEncoder = new j0.e_2(bufferedWriter, codecConfig.a, codecConfig.b, codecConfig.c, codecConfig.d);
                    jsonEncoder.f(body);
                    jsonEncoder.h();
                    jsonEncoder.b.flush();
                } catch (Throwable th) {
                    try {
                        gZIPOutputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
                // Closing the gzip stream writes its trailer. It must close before the underlying
                // stream, or the body is cut short.
                gZIPOutputStream.close();
            } catch (Throwable th) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (ConnectException | UnknownHostException e) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new p.b_2(500, null, 0L);
        } catch (EncodingException e2) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e2);
            return new p.b_2(400, null, 0L);
        } catch (IOException e3) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e3);
            return new p.b_2(400, null, 0L);
        }
        int responseCode = httpURLConnection.getResponseCode();
        String str = "TRuntime." + "CctTransportBackend";
        if (Log.isLoggable(str, 4)) {
            Log.i(str, String.format("Status Code: %d", responseCode));
        }
        Logging.d("CctTransportBackend", "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"));
        Logging.d("CctTransportBackend", "Content-Encoding: %s", httpURLConnection.getHeaderField("Content-Encoding"));
        // If the Location header is missing, new URL throws MalformedURLException, which leaves
        // this method as an IOException.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            String headerField = httpURLConnection.getHeaderField("Location");
            return new p.b_2(responseCode, new URL(headerField), 0L);
        }
        // Any other non-200 status, 308 included, is returned without reading a body.
        if (responseCode != 200) {
            return new p.b_2(responseCode, null, 0L);
        }
        InputStream inputStream = httpURLConnection.getInputStream();
        p.b_2 sendResult;
        try {
            // Accept-Encoding only asks for gzip. The body is decompressed only when the response
            // header says gzip.
            InputStream gZIPInputStream = "gzip".equals(httpURLConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream;
            try {
                // Only field a of the parsed body is kept. The early returns pass 0 in its place.
                sendResult = new p.b_2(responseCode, null, LogResponse.fromJson(new BufferedReader(new InputStreamReader(gZIPInputStream))).getNextRequestWaitMillis());
            } catch (Throwable th) {
                if (gZIPInputStream != null) {
                    try {
                        gZIPInputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            if (gZIPInputStream != null) {
                gZIPInputStream.close();
            }
        } catch (Throwable th) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
            }
            throw th;
        }
        if (inputStream != null) {
            inputStream.close();
        }
        return sendResult;
    }
}
