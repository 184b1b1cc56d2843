/*
 * Runs one network or file job for the learner screens, chosen by action and executed through
 * Function0.invoke. Cases 0 to 4 work through MainActivity.api: they open a quiz, change the
 * password, send a message, load one page of a conversation and mark messages read. Case 5 writes
 * bytes to a chosen document Uri. The default case reads a picked file, checks its type and size,
 * and posts it as base64 JSON. Every exception leaves invoke unchanged through sneakyThrow, so a
 * caller's error handling sees the real cause.
 */
package app.learner.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.weldevo.schoolos.learner.MainActivity;
import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.EmptySet;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Runs one of several background jobs picked by action. owner, first and second are cast
 * differently in each case, so a caller must pass exactly the types the matching case reads. Any
 * action above 5 falls to the default case, the document upload.
 */
public final class BackgroundTask implements Function0 {
    /**
     * Selects the switch case in invoke and is fixed at construction, so one instance always runs
     * the same job.
     */
    public final int action;
    /**
     * first, owner and second are untyped and each case casts them itself, so a wrong type fails
     * with ClassCastException only when invoke runs, not when the task is built.
     */
    public final Object first;
    public final Object owner;
    public final Object second;

    public BackgroundTask(Object owner, Object first, Object second, int action) {
        this.action = action;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    // Same as above, but the two trailing values arrive in the opposite order.
    public BackgroundTask(Object owner, Object second, Object first, int action, boolean swapped) {
        // swapped is never read. Only its presence picks this overload, and the fields end up the
        // same as with the other constructor once the two trailing values are swapped back.
        this.action = action;
        this.owner = owner;
        this.second = second;
        this.first = first;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.action) {
                case 0: {
                    JSONObject quiz = (JSONObject) this.second;
                    MainActivity mainActivity = (MainActivity) this.owner;
                    String quizId = (String) this.first;
                    // Fetches the session for quizId with ApiRequestTask, then ScreenRenderer action 1
                    // builds the quiz screen from quiz and that session.
                    mainActivity.runAsync(new ApiRequestTask(mainActivity, quizId, 3), new ScreenRenderer(mainActivity, quiz, 1));
                    return Unit.INSTANCE;
                }
                case 1: {
                    MainActivity mainActivity = (MainActivity) this.owner;
                    EditText currentPasswordField = (EditText) this.first;
                    EditText newPasswordField = (EditText) this.second;
                    // A null api means the activity's client was never set. The Kotlin intrinsic
                    // then throws UninitializedPropertyAccessException, so the throw null after it
                    // is never reached.
                    ApiClient apiClient = mainActivity.api;
                    if (apiClient != null) {
                        // If executeRequest throws, the clearing below is skipped and the stored
                        // data and session stay as they were.
                        apiClient.executeRequest("/auth/change-password", "POST", new JSONObject().put("currentPassword", currentPasswordField.getText().toString()).put("password", newPasswordField.getText().toString()));
                        ApiClient signedInClient = mainActivity.api;
                        if (signedInClient != null) {
                            // Drops both the persisted storage and the in-memory session object
                            // held by the client.
                            signedInClient.storage.clear();
                            signedInClient.session = null;
                            return Unit.INSTANCE;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("api");
                    throw null;
                }
                case 2: {
                    JSONObject message = (JSONObject) this.second;
                    MainActivity mainActivity = (MainActivity) this.owner;
                    EditText messageField = (EditText) this.first;
                    // The finally posts DispatchRunnable 0 with messageField to the UI thread
                    // whether the POST returns or throws. The request result is still returned,
                    // and a failure still propagates after the post.
                    try {
                        ApiClient apiClient = mainActivity.api;
                        if (apiClient != null) {
                            return apiClient.request("/inbox", "POST", message);
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    } finally {
                        mainActivity.runOnUiThread(new DispatchRunnable(0, messageField));
                    }
                }
                case 3: {
                    MainActivity mainActivity = (MainActivity) this.owner;
                    String conversationId = (String) this.first;
                    String before = (String) this.second;
                    ApiClient apiClient = mainActivity.api;
                    if (apiClient == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    }
                    String query;
                    // The assignment inside the condition always yields a non-null string, so
                    // query is empty only when before is null. For example, before "m 1" becomes
                    // "?before=m%201" through Uri.encode.
                    if (before == null || (query = "?before=" + Uri.encode(before)) == null) {
                        query = "";
                    }
                    // conversationId is concatenated without encoding, so it must already be a
                    // single path segment.
                    return apiClient.request("/inbox/conversations/" + conversationId + query);
                }
                case 4: {
                    MainActivity mainActivity = (MainActivity) this.owner;
                    String conversationId = (String) this.first;
                    JSONArray ids = (JSONArray) this.second;
                    ApiClient apiClient = mainActivity.api;
                    if (apiClient != null) {
                        // Sends the ids as {"ids": [...]} in a PATCH body. An empty array is sent
                        // as it is.
                        return apiClient.request("/inbox/conversations/" + conversationId + "/read", "PATCH", new JSONObject().put("ids", ids));
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("api");
                    throw null;
                }
                case 5: {
                    ActivityCallbacks callbacks = (ActivityCallbacks) this.owner;
                    Uri uri = (Uri) this.first;
                    byte[] bytes = (byte[]) this.second;
                    // openOutputStream can return null for a provider, and that case is reported
                    // as a save failure rather than surfacing as a NullPointerException.
                    OutputStream outputStream = callbacks.activity.getContentResolver().openOutputStream(uri);
                    if (outputStream == null) {
                        throw new IllegalStateException("Could not save the document");
                    }
                    // If the write fails, closeFinally closes the stream, attaches any close error
                    // to the original as suppressed, and the original is rethrown. On success the
                    // stream is closed after the try.
                    try {
                        outputStream.write(bytes);
                    } catch (Throwable failure) {
                        try {
                            throw failure;
                        } finally {
                            CloseableKt.closeFinally(outputStream, failure);
                        }
                    }
                    outputStream.close();
                    // Returns an empty JSONObject as the job's result, because nothing is read
                    // back from the file.
                    return new JSONObject();
                }
                default: {
                    ActivityCallbacks callbacks = (ActivityCallbacks) this.owner;
                    Uri uri = (Uri) this.second;
                    String recordId = (String) this.first;
                    Context context = callbacks.activity;
                    // getType returns null when the provider reports no type. The octet-stream
                    // fallback is not in the allowed list, so such a file is always rejected.
                    String type = context.getContentResolver().getType(uri);
                    if (type == null) {
                        type = "application/octet-stream";
                    }
                    String[] allowedTypes = {"application/pdf", "image/png", "image/jpeg", "text/plain", "text/csv"};
                    // Membership is an exact string match against the five types, so a file
                    // reported as "image/jpg" or "text/comma-separated-values" fails here.
                    if (!(allowedTypes.length > 0 ? ArraysKt.toSet(allowedTypes) : EmptySet.INSTANCE).contains(type)) {
                        throw new IllegalArgumentException("Choose a PDF, picture, text or CSV file");
                    }
                    InputStream inputStream = context.getContentResolver().openInputStream(uri);
                    byte[] fileBytes;
                    if (inputStream != null) {
                        try {
                            ByteArrayOutputStream fileData = new ByteArrayOutputStream();
                            byte[] buffer = new byte[8192];
                            // Reads in 8,192-byte chunks until read returns -1.
                            for (int count = inputStream.read(buffer); count != -1; count = inputStream.read(buffer)) {
                                // Uploads are capped at 5 MB.
                                if (fileData.size() + count > 5242880) {
                                    // The check runs before a chunk is written, so a file of
                                    // exactly 5,242,880 bytes passes: 640 full reads reach the
                                    // cap, and one more byte makes 5,242,881 and throws.
                                    throw new IllegalArgumentException("Choose a file smaller than 5 MB");
                                }
                                fileData.write(buffer, 0, count);
                            }
                            fileBytes = fileData.toByteArray();
                        } catch (Throwable failure) {
                            // Any failure while reading, including the size error above, closes
                            // the stream with the failure attached and then rethrows it.
                            try {
                                throw failure;
                            } finally {
                                CloseableKt.closeFinally(inputStream, failure);
                            }
                        }
                        inputStream.close();
                    } else {
                        fileBytes = null;
                    }
                    // A null stream from openInputStream ends here as a read error.
                    if (fileBytes == null) {
                        throw new IllegalStateException("Could not read the selected file");
                    }
                    // The extension only feeds the fallback name. image/jpeg gives jpg,
                    // application/pdf gives pdf, image/png gives png, and both text types give
                    // txt, so a CSV with no display name uploads as homework.txt.
                    String extension = Intrinsics.areEqual(type, "image/jpeg") ? "jpg" : Intrinsics.areEqual(type, "application/pdf") ? "pdf" : Intrinsics.areEqual(type, "image/png") ? "png" : "txt";
                    String fileName = "homework.".concat(extension);
                    // Asks only for the _display_name column, which is read at index 0 below. A
                    // null cursor or one with no rows keeps the fallback name.
                    Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                String displayName = cursor.getString(0);
                                // Throws if the provider's name column is null, which fails the
                                // whole upload.
                                Intrinsics.checkNotNullExpressionValue(displayName, "getString(...)");
                                // When the provider returns a row, its display name, passed
                                // through StringsKt.take with 180, replaces the fallback name.
                                fileName = StringsKt.take(displayName, 180);
                            }
                        } catch (Throwable failure) {
                            try {
                                // Closes the cursor with the failure attached, then rethrows the
                                // failure.
                                throw failure;
                            } finally {
                                CloseableKt.closeFinally(cursor, failure);
                            }
                        }
                        cursor.close();
                    }
                    // With NO_WRAP the file goes into the JSON as one unbroken
                    // line. It grows by 4/3: 5,242,880 bytes become 6,990,508 characters.
                    return callbacks.api.request("/operations/records/" + recordId + "/documents", "POST", new JSONObject().put("fileName", fileName).put("mimeType", type).put("base64", Base64.encodeToString(fileBytes, Base64.NO_WRAP)));
                }
            }
        } catch (Throwable undeclared) {
            // Every Throwable, checked or not, leaves through sneakyThrow unchanged. sneakyThrow
            // always throws, so the outer throw is never reached; it only ends the branch.
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
