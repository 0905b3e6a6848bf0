package callback;

/**
 * The outcome of a model's work: a success code with its results, or an error code, a message
 * and whatever results there are.
 */
public interface BulletinCallback {
    void onSuccess(int code, Object... results);

    void onFailed(int errorCode, String errorMsg, Object... results);
}
