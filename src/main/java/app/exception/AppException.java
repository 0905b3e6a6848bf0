/*
 * A checked application exception; each constructor passes its arguments straight to the matching
 * Exception constructor, so message, cause, suppression and stack-trace behavior are those of
 * Exception.
 */
package app.exception;

public class AppException extends Exception {
    public AppException() {
    }

    public AppException(String detailMessage) {
        super(detailMessage);
    }

    public AppException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AppException(Throwable throwable) {
        super(throwable);
    }

    public AppException(String detailMessage, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
        super(detailMessage, throwable, enableSuppression, writableStackTrace);
    }
}
