package evreza.iccoa;

import app.remote.DkfResult;

public interface ResultCallback<T> {
    void onResult(T result);

    /** An error's code and message; callbacks that read the raw error in onError need not. */
    default void notifyError(int code, String extra, String extra2) {
    }

    /**
     * Treats errorMsg as DkfResult JSON and always passes an empty third argument.
     */
    default void onError(String errorMsg) {
        DkfResult r = DkfResult.fromJson(errorMsg);
        notifyError(r.getResultCode(), r.getResultMsg(), "");
    }
}
