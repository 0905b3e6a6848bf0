package callback;

import android.util.Log;

import rx.Subscriber;

/**
 * A subscriber that logs how its stream ended: the completion message (if given) when it
 * completes, the error message and the error when it fails. Subclasses take the values in
 * onNext and may add to onCompleted and onError.
 */
public class LoggingObserver<T> extends Subscriber<T> {
    private static final String TAG = "LoggingObserver";

    private final String completeMessage;
    private final String errorMessage;

    public LoggingObserver() {
        this(null, null);
    }

    public LoggingObserver(String errorMessage) {
        this(null, errorMessage);
    }

    public LoggingObserver(String completeMessage, String errorMessage) {
        this.completeMessage = completeMessage;
        this.errorMessage = errorMessage;
    }

    @Override
    public void onNext(T value) {
    }

    @Override
    public void onCompleted() {
        if (completeMessage != null) {
            Log.i(TAG, completeMessage);
        }
    }

    @Override
    public void onError(Throwable e) {
        Log.e(TAG, errorMessage != null ? errorMessage : "stream failed", e);
    }
}
