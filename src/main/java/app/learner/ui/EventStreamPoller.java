/*
 * Background loop that keeps a server-sent event stream from /live/events open and turns its
 * events into UI refreshes. It runs only while the activity's liveRunning flag is set and its own
 * generation still equals liveGeneration. Clearing the flag or bumping the generation therefore
 * retires this poller at its next check. Each open connection is stored in activity.liveConnection
 * and read line by line. When the stream ends, errors or returns a non-200 status, the connection
 * is disconnected and reopened after a five-second pause.
 */
package app.learner.ui;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.weldevo.schoolos.learner.MainActivity;

public final class EventStreamPoller implements Runnable {
    public final MainActivity activity;
    public final int generation;

    public EventStreamPoller(MainActivity activity, int generation) {
        this.activity = activity;
        this.generation = generation;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        int generation = this.generation;
        while (activity.liveRunning && generation == activity.liveGeneration) {
            HttpURLConnection connection = null;
            try {
                connection = activity.api.openConnection("/live/events");
                activity.liveConnection = connection;
                // A 30-second read timeout makes a silent stream throw, and the outer catch turns
                // that into a reconnect.
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Accept", "text/event-stream");
                // Any status other than 200 skips reading and goes straight to disconnecting and
                // the retry delay.
                if (connection.getResponseCode() == 200) {
                    InputStream inputStream = connection.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
                    BufferedReader reader = new BufferedReader(inputStreamReader, 8192);
                    try {
                        // Holds the name from the last "event:" line since the previous blank
                        // line. It is reset after each dispatch.
                        String eventName = "";
                        while (true) {
                            // Both stop conditions are rechecked before every blocking readLine,
                            // so a stop takes effect after the next line or read timeout.
                            if (!activity.liveRunning) {
                                break;
                            } else if (generation != activity.liveGeneration) {
                                break;
                            } else {
                                String rawLine = reader.readLine();
                                if (rawLine != null) {
                                    if (rawLine.startsWith("event:")) {
                                        // For "event: change", substringAfter the first colon
                                        // gives " change", which is trimmed to "change". The
                                        // fallback to rawLine cannot apply, because the line is
                                        // known to contain a colon.
                                        eventName = StringsKt.trim(StringsKt.substringAfter(rawLine, ':', rawLine)).toString();
                                    }
                                    // A blank line ends the current event.
                                    if (rawLine.length() == 0) {
                                        // notification, change and resync each post UpdateNotifier
                                        // kind 0. notification also posts kind 1. change posts
                                        // kind 2 only while no quiz attempt is open.
                                        if (CollectionsKt.listOf(new String[]{"notification", "change", "resync"}).contains(eventName)) {
                                            activity.runOnUiThread(new UpdateNotifier(activity, 0));
                                        }
                                        if (Intrinsics.areEqual(eventName, "notification")) {
                                            activity.runOnUiThread(new UpdateNotifier(activity, 1));
                                        }
                                        if (Intrinsics.areEqual(eventName, "change") && activity.quizAttempt == null) {
                                            activity.runOnUiThread(new UpdateNotifier(activity, 2));
                                        }
                                        eventName = "";
                                    }
                                } else {
                                    // A null line means the server closed the stream. The loop
                                    // exits, the reader is closed and the connection is retried.
                                    break;
                                }
                            }
                        }
                    } catch (Throwable failure) {
                        // closeFinally closes the reader, keeping failure as the main error. The
                        // rethrow is caught below only when it is an Exception; an Error leaves
                        // run.
                        CloseableKt.closeFinally(reader, failure);
                        throw failure;
                    }
                    reader.close();
                }
            } catch (Exception e) {
                // Reconnects after the delay below.
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Only a poller still on the current generation clears liveConnection, so a stale
                // poller cannot wipe a connection that a newer one stored.
                if (generation == activity.liveGeneration) {
                    activity.liveConnection = null;
                }
            }
            if (activity.liveRunning) {
                if (generation == activity.liveGeneration) {
                    try {
                        // The pause spaces out reconnect attempts. An interrupt during the sleep
                        // ends the poller instead of reconnecting.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        }
    }
}
