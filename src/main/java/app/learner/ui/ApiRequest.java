/*
 * Runs one of several learner-app actions, picked by kind, against the shared ActivityCallbacks
 * and its ApiClient. Some kinds return JSON fetched over HTTP, such as a fee verification result,
 * a student overview, or a document as Base64. Others trigger UI callbacks and return Unit. Kind 0
 * chains into kind 1 through the loader with an ActionResultHandler. Every Throwable raised inside
 * invoke is rethrown unchanged through sneakyThrow, so checked exceptions such as IOException
 * leave without being wrapped.
 */
package app.learner.ui;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ApiRequest implements Function0 {
    public final int kind;
    public final ActivityCallbacks service;
    public final String argument;

    public ApiRequest(ActivityCallbacks service, String argument, int kind) {
        this.kind = kind;
        this.service = service;
        this.argument = argument;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    ActivityCallbacks service = this.service;
                    // Kind 0 does no network work itself. It schedules a kind-1 copy with the same
                    // argument on the loader, paired with an ActionResultHandler, and returns at once.
                    service.getLoader().load(new ApiRequest(service, this.argument, 1), new ActionResultHandler(service, 1));
                    Unit scheduled = Unit.INSTANCE;
                    return scheduled;
                case 1:
                    // Encoding keeps the argument inside one path segment; for example "ab/c d"
                    // becomes "ab%2Fc+d".
                    return this.service.api.request("/fees/paystack/verify/" + URLEncoder.encode(this.argument, "UTF-8"));
                case 2:
                    // Unlike kind 1, the argument is inserted here without encoding.
                    String path = "/invoices/" + this.argument + "/pdf";
                    this.service.runTask(path, "school-invoice.pdf");
                    Unit downloaded = Unit.INSTANCE;
                    return downloaded;
                case 3:
                    this.service.showChild(this.argument);
                    Unit childShown = Unit.INSTANCE;
                    return childShown;
                case 4:
                    // The student record is fetched first, so if that request fails, no attendance
                    // or grades are requested.
                    JSONObject withChild = new JSONObject().put("child", this.service.api.request("/students/".concat(this.argument)));
                    ActivityCallbacks activityCallbacks = this.service;
                    Function1 featureFlags = activityCallbacks.features;
                    // Each list is requested only when its feature flag is true; otherwise an
                    // empty JSONArray stands in, so both keys are always present.
                    JSONObject overview = withChild.put("attendance", ((Boolean) featureFlags.invoke("ATTENDANCE")).booleanValue() ? activityCallbacks.api.executeRequest("/attendance", "GET", null) : new JSONArray()).put("grades", ((Boolean) featureFlags.invoke("EXAMS_GRADING")).booleanValue() ? activityCallbacks.api.executeRequest("/grades", "GET", null) : new JSONArray());
                    Intrinsics.checkNotNullExpressionValue(overview, "put(...)");
                    return overview;
                case 5:
                    this.service.showReport(this.argument);
                    Unit reportShown = Unit.INSTANCE;
                    return reportShown;
                case 6:
                    String filter = this.argument;
                    ActivityCallbacks callbacks = this.service;
                    // The filter is stored before showFees runs, so anything showFees reads from
                    // studentFilter sees the new value.
                    callbacks.studentFilter = filter;
                    callbacks.showFees();
                    Unit filtered = Unit.INSTANCE;
                    return filtered;
                case 7:
                    JSONObject payload = new JSONObject();
                    ApiClient apiClient = this.service.api;
                    String documentPath = this.argument;
                    apiClient.getClass();
                    Intrinsics.checkNotNullParameter(documentPath, "path");
                    HttpURLConnection connection = apiClient.openConnection(documentPath);
                    try {
                        int responseCode = connection.getResponseCode();
                        // Only 2xx codes are read; any other status goes to the ApiException
                        // below, which carries that code.
                        if (200 <= responseCode && responseCode < 300) {
                            InputStream inputStream = connection.getInputStream();
                            byte[] byteArray;
                            try {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                byte[] buffer = new byte[8192];
                                while (true) {
                                    int read = inputStream.read(buffer);
                                    if (read == -1) {
                                        break;
                                    }
                                    // The size is checked before each write, so the buffer never
                                    // holds more than 5,242,880 bytes. A document of exactly that
                                    // size passes, and one byte more throws before the final chunk
                                    // is written.
                                    if (byteArrayOutputStream.size() + read > 5242880) {
                                        throw new IllegalArgumentException("Document exceeds the mobile download limit");
                                    }
                                    byteArrayOutputStream.write(buffer, 0, read);
                                }
                                byteArray = byteArrayOutputStream.toByteArray();
                            } catch (Throwable throwable) {
                                // Closes the stream with the failure attached, then rethrows that
                                // same failure.
                                CloseableKt.closeFinally(inputStream, throwable);
                                throw throwable;
                            }
                            CloseableKt.closeFinally(inputStream, null);
                            Intrinsics.checkNotNullExpressionValue(byteArray, "use(...)");
                            // The output has no line breaks, so the
                            // whole document fits in one JSON string.
                            JSONObject encoded = payload.put("bytes", Base64.encodeToString(byteArray, Base64.NO_WRAP));
                            Intrinsics.checkNotNullExpressionValue(encoded, "put(...)");
                            return encoded;
                        }
                        throw new ApiException(connection.getResponseCode(), "", "Could not download this document. Refresh your access and try again.");
                    } finally {
                        // Runs after both the return and the throw, so the connection is released
                        // either way.
                        connection.disconnect();
                    }
                default:
                    // Any kind above 7, or below 0, behaves like kind 5.
                    this.service.showReport(this.argument);
                    Unit defaultReportShown = Unit.INSTANCE;
                    return defaultReportShown;
            }
        } catch (Throwable throwable) {
            // sneakyThrow always throws, so the throw keyword here only ends the statement.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
