/*
 * Bundles callbacks for Firebase messaging, installations and the datatransport event pipeline
 * into one class, with kind and payload fixing the behavior at construction. execute() works on
 * the event store: it reads dropped-event counts, purges expired events, clears the dropped-event
 * table after a metrics upload, or schedules work for each transport context. then() retries an ID
 * fetch after an FID_ALREADY_USED failure. onSuccess() and onComplete() hand results to callbacks,
 * finish wakeful intents, complete a pending result or cancel a future. postRequest() sends a
 * batched log request as gzipped JSON and turns the reply into an HttpResponse.
 */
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
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.logging.Logging;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.encoders.EncodingException;

import encoders.JsonDataEncoder;
import encoders.JsonDataEncoderBuilder;
import encoders.JsonValueObjectEncoderContext;
import installations.FirebaseInstallations;
import installations.IdRequest;
import messaging.ServiceIntent;
import messaging.WakeLockHolder;

import transport.CctTransportBackend;
import transport.ClientMetricsBuilder;
import transport.HttpRequest;
import transport.HttpResponse;
import transport.SQLiteEventStore;
import transport.StoreQuery;
import transport.StoreSection;
import transport.Uploader;
import transport.WorkInitializer;

/**
 * Task callbacks sharing one shape; the kind field selects the behaviour.
 */
public final class MultiTask implements OnSuccessListener, ComponentFactory, Continuation, OnCompleteListener, SynchronizationGuard.CriticalSection {

    /**
     * kind picks the branch in execute(), onSuccess() and onComplete(), and payload must have the
     * type that branch casts to. A mismatched pair throws ClassCastException when the callback runs.
     */
    public final int kind;
    /**
     * create(), then() and postRequest() read payload without checking kind.
     */
    public final Object payload;

    public MultiTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * As a component factory it returns the payload itself, so every call yields the same object.
     */
    @Override
    public Object create(ComponentContainer container) {
        return this.payload;
    }

    /**
     * Kinds 8, 9 and 10 each open a transaction, mark it successful only after all their
     * statements finish, and end it in a finally block. If any step throws, none of that branch's
     * changes are kept.
     */
    @Override
    public Object execute() {
        switch (kind) {
            case 8: {
                // Reads the dropped-event counters inside a transaction.
                SQLiteEventStore store = (SQLiteEventStore) payload;
                // The builder starts with no window, no global metrics, an empty source list and
                // an empty namespace. It is handed to StoreSection together with logRequestMap.
                ClientMetricsBuilder logsToBeDropped = new ClientMetricsBuilder();
                logsToBeDropped.window = null;
                logsToBeDropped.logSourceMetricsList = new ArrayList<>();
                logsToBeDropped.globalMetrics = null;
                logsToBeDropped.appNamespace = "";
                HashMap logRequestMap = new HashMap();
                SQLiteDatabase db = store.getDb();
                db.beginTransaction();
                try {
                    // The cursor and the StoreSection go to tryWithCursor, and the result is cast
                    // to ClientMetrics. That value is returned only after the transaction is
                    // marked successful.
                    ClientMetrics queryResult = (ClientMetrics) SQLiteEventStore.tryWithCursor(db.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", new String[0]), new StoreSection(store, logRequestMap, logsToBeDropped, 4));
                    db.setTransactionSuccessful();
                    return queryResult;
                } finally {
                    db.endTransaction();
                }
            }
            case 9: {
                // Records and deletes events older than the retention window.
                SQLiteEventStore store = (SQLiteEventStore) payload;
                // This is the cutoff. For example, if store.wallClock.getTime() returns 100000 and
                // store.config.eventCleanUpAge is 60000, rows with timestamp_ms below 40000 are
                // counted and then deleted.
                long timeMs = store.wallClock.getTime() - store.config.eventCleanUpAge;
                SQLiteDatabase writableDatabase = store.getDb();
                writableDatabase.beginTransaction();
                try {
                    // The same argument array drives both the count query and the delete, so the
                    // rows reported as dropped are exactly the rows removed.
                    String[] args = {String.valueOf(timeMs)};
                    Cursor cursor = writableDatabase.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", args);
                    try {
                        while (cursor.moveToNext()) {
                            // Each transport's group is reported once as MESSAGE_TOO_OLD with its
                            // row count. For example, 3 stale rows for one transport become one
                            // record with count 3.
                            store.recordLogEventDropped(cursor.getInt(0), LogEventDropped.Reason.MESSAGE_TOO_OLD, cursor.getString(1));
                        }
                    } finally {
                        // The cursor is closed even if store.recordLogEventDropped throws, and before
                        // the delete runs on the same database.
                        cursor.close();
                    }
                    int deleted = writableDatabase.delete("events", "timestamp_ms < ?", args);
                    writableDatabase.setTransactionSuccessful();
                    return Integer.valueOf(deleted);
                } finally {
                    writableDatabase.endTransaction();
                }
            }
            case 10: {
                SQLiteEventStore store = (SQLiteEventStore) ((Uploader) payload).clientHealthMetricsStore;
                SQLiteDatabase writableDatabase = store.getDb();
                writableDatabase.beginTransaction();
                try {
                    // Clearing the dropped-event counts and stamping the upload time share one
                    // transaction, so both take effect or neither does.
                    writableDatabase.compileStatement("DELETE FROM log_event_dropped").execute();
                    // The value is a long from store.wallClock.getTime(), so it is concatenated
                    // into the statement without quoting.
                    writableDatabase.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.wallClock.getTime()).execute();
                    writableDatabase.setTransactionSuccessful();
                    return null;
                } finally {
                    writableDatabase.endTransaction();
                }
            }
            default: {
                WorkInitializer workInitializer = (WorkInitializer) payload;
                // inTransaction runs StoreQuery(20) on the event store, and the result is iterated
                // as TransportContext values. Each one gets a schedule call with the same
                // arguments, 1 and false.
                for (TransportContext transportContext : (Iterable<TransportContext>) ((SQLiteEventStore) workInitializer.store).inTransaction(new StoreQuery(20))) {
                    workInitializer.workScheduler.schedule(transportContext, 1, false);
                }
                return null;
            }
        }
    }

    /**
     * Acts as a continuation for an installation ID request. A successful task, or a failure with
     * any other message, is returned unchanged.
     */
    @Override
    public Object then(Task task) {
        IdRequest idRequest = (IdRequest) payload;
        if (!task.isSuccessful()) {
            Throwable error = task.getException();
            // The retry needs a non-empty message that contains FID_ALREADY_USED:. The persisted
            // installation file is deleted before fetchId runs again, and the new call's result
            // replaces the failed task.
            if (error != null && !TextUtils.isEmpty(error.getMessage()) && error.getMessage().contains("FID_ALREADY_USED:")) {
                Log.w("FirebaseMessaging", "FID_ALREADY_USED Detected. Retrying with FID cache clearing!");
                ((FirebaseInstallations) idRequest.installations).persistedInstallation.getDataFile().delete();
                return idRequest.fetchId();
            }
        }
        return task;
    }

    /**
     * The result is forwarded unchanged: kind 0 sends it to a PushSetupCallback payload, and any
     * other kind sends it to an ActivityCallback payload.
     */
    @Override
    public void onSuccess(Object result) {
        switch (kind) {
            case 0: {
                PushSetupCallback pushSetupCallback = (PushSetupCallback) payload;
                pushSetupCallback.invoke(result);
                return;
            }
            default: {
                ActivityCallback activityCallback = (ActivityCallback) payload;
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
                WakeLockHolder.completeWakefulIntent(intent);
                return;
            }
            case 6: {
                ServiceIntent serviceIntent = (ServiceIntent) payload;
                serviceIntent.completion.trySetResult(null);
                return;
            }
            // cancel(false) keeps the future from starting if it has not begun, but does not
            // interrupt it once it is running.
            default: {
                ScheduledFuture scheduledFuture = (ScheduledFuture) payload;
                scheduledFuture.cancel(false);
            }
        }
    }

    /**
     * The output stream is closed on every path. Problems while opening the connection or writing
     * the body come back as status responses. An IOException raised later, such as while reading
     * the status or the reply, propagates to the caller.
     */
    public HttpResponse postRequest(HttpRequest transportRequest) throws IOException {
        CctTransportBackend backendAdapter = (CctTransportBackend) payload;
        URL url = transportRequest.url;
        // Log.isLoggable gates the message, so the format call is skipped when INFO logging is off
        // for the TRuntime.CctTransportBackend tag.
        String tag = "TRuntime." + "CctTransportBackend";
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url));
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        // The connect timeout is fixed at 30 seconds. The read timeout comes from
        // backendAdapter.readTimeout.
        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setReadTimeout(backendAdapter.readTimeout);
        httpURLConnection.setDoOutput(true);
        // Redirects are not followed. A 301, 302 or 307 is returned below with its Location URL.
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/");
        // The body is always gzip-compressed. gzip is also accepted for the reply, which is
        // decompressed below only when its Content-Encoding says gzip.
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = transportRequest.apiKey;
        // Without an apiKey the header is left out rather than sent empty.
        if (apiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        // Writes the body as gzipped JSON; connection failures map to 500, encoding failures to 400.
        try {
            OutputStream outputStream = httpURLConnection.getOutputStream();
            try {
                OutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
                try {
                    JsonDataEncoder encoder = backendAdapter.dataEncoder;
                    BatchedLogRequest body = transportRequest.requestBody;
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(gzipOutputStream));
                    JsonDataEncoderBuilder codecConfig = encoder.builder;
                    JsonValueObjectEncoderContext jsonEncoder = new JsonValueObjectEncoderContext(bufferedWriter, codecConfig.objectEncoders, codecConfig.valueEncoders, codecConfig.fallbackEncoder, codecConfig.ignoreNullValues);
                    jsonEncoder.add(body);
                    jsonEncoder.close();
                    // The writer chain above the gzip stream is never closed itself. Without this
                    // flush, buffered JSON could miss the compressed body when
                    // gzipOutputStream.close() writes the trailer.
                    jsonEncoder.jsonWriter.flush();
                } catch (Throwable th) {
                    try {
                        gzipOutputStream.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                    throw th;
                }
                gzipOutputStream.close();
            } catch (Throwable th) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                }
                throw th;
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (ConnectException | UnknownHostException e) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new HttpResponse(500, null, 0L);
        } catch (EncodingException e) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new HttpResponse(400, null, 0L);
        } catch (IOException e) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new HttpResponse(400, null, 0L);
        }
        int responseCode = httpURLConnection.getResponseCode();
        String statusTag = "TRuntime." + "CctTransportBackend";
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode));
        }
        Logging.d("CctTransportBackend", "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"));
        Logging.d("CctTransportBackend", "Content-Encoding: %s", httpURLConnection.getHeaderField("Content-Encoding"));
        // Only 301, 302 and 307 count as redirects. Other 3xx codes such as 303 go to the non-200
        // branch.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            String headerField = httpURLConnection.getHeaderField("Location");
            return new HttpResponse(responseCode, new URL(headerField), 0L);
        }
        // Any other status returns without reading a body. For example, 503 gives a response with
        // status 503, no URL and 0.
        if (responseCode != 200) {
            return new HttpResponse(responseCode, null, 0L);
        }
        InputStream inputStream = httpURLConnection.getInputStream();
        HttpResponse sendResult;
        try {
            InputStream gzipInputStream = "gzip".equals(httpURLConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream;
            try {
                // Only the next-request wait from the parsed LogResponse is kept. A body that
                // fails to parse throws after both streams are closed.
                sendResult = new HttpResponse(responseCode, null, LogResponse.fromJson(new BufferedReader(new InputStreamReader(gzipInputStream))).getNextRequestWaitMillis());
            } catch (Throwable th) {
                if (gzipInputStream != null) {
                    try {
                        gzipInputStream.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                }
                throw th;
            }
            if (gzipInputStream != null) {
                gzipInputStream.close();
            }
        } catch (Throwable th) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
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
