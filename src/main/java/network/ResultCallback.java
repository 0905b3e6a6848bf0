package network;

/**
 * Receives the outcome of a request sent with RequestManager.enqueue, on the main thread.
 * onFailed gets the server's errCode and errDesc (and the parsed reply), or one of the
 * RpcResult codes for a request that got no usable reply (the reply is then null).
 */
public interface ResultCallback<T> {
    void onSuccess(T result);

    void onFailed(int errorCode, String errorMsg, T result);
}
