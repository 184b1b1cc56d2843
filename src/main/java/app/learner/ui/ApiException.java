/*
 * Checked exception that carries a numeric status code and a detail string alongside its message.
 */
package app.learner.ui;

public final class ApiException extends Exception {
    public final int statusCode;
    public final String detail;

    public ApiException(int statusCode, String detail, String message) {
        super(message); this.statusCode = statusCode; this.detail = detail;
    }
}
