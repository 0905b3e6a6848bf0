/*
 * Checked exception that carries an integer error code alongside its message; the one-argument
 * constructor uses an empty message, and toString appends the code to the standard text.
 */
package tsm.error;

public class ErrorCodeException extends Exception {
    private int mErrorCode;

    public ErrorCodeException(int errorCode) {
        this(errorCode, "");
    }

    public ErrorCodeException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public ErrorCodeException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return super.toString() + ", errorCode: " + mErrorCode;
    }
}
