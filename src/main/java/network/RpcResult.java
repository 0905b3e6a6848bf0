package network;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import response.BaseResponse;

/**
 * The outcome of one request: the parsed reply, or why there is none. A result returned by
 * RequestManager.enqueue is filled in when the request finishes; its getters wait for that.
 *
 * Without a reply the error code says why: ERROR_NETWORK, the HTTP status the server answered
 * with (other than 2xx), or ERROR_INVALID_RESPONSE. Asking such a result for its reply throws
 * the exception it failed with (a RequestException for an HTTP status).
 */
public class RpcResult<T> {
    /** The request could not reach the server (no connection, timeout). */
    public static final int ERROR_NETWORK = 2;
    /** The request was canceled before its reply was read. */
    public static final int ERROR_CANCELED = 5;
    /** The reply could not be read into the response type. */
    public static final int ERROR_INVALID_RESPONSE = 16;

    private final CountDownLatch done;
    private volatile T data;
    private volatile ErrorInfo error;
    private volatile IOException exception;
    private volatile boolean success;

    private RpcResult(boolean pending) {
        done = new CountDownLatch(pending ? 1 : 0);
    }

    /**
     * A read reply; it succeeds when it is not null and, for an envelope, its errCode is 0.
     */
    public static <T> RpcResult<T> of(T data) {
        RpcResult<T> r = new RpcResult<>(false);
        r.data = data;
        r.success = data != null && (!(data instanceof BaseResponse) || ((BaseResponse) data).isSuccess());
        return r;
    }

    public static <T> RpcResult<T> failure(int code, String message, IOException cause) {
        RpcResult<T> r = new RpcResult<>(false);
        r.error = new ErrorInfo(code, message);
        r.exception = cause;
        return r;
    }

    static <T> RpcResult<T> pending() {
        return new RpcResult<>(true);
    }

    void complete(RpcResult<T> from) {
        data = from.data;
        error = from.error;
        exception = from.exception;
        success = from.success;
        done.countDown();
    }

    void setSuccess(boolean success) {
        this.success = success;
    }

    private void await() {
        boolean interrupted = false;
        while (done.getCount() > 0) {
            try {
                done.await();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isDone() {
        return done.getCount() == 0;
    }

    public boolean isSuccess() {
        await();
        return success;
    }

    public boolean hasData() {
        await();
        return data != null;
    }

    public T getData() throws IOException {
        return get();
    }

    /** Same as get. */
    public T getResult() throws IOException {
        return get();
    }

    /** Same as get. */
    public T getResponse() throws IOException {
        return get();
    }

    /** Same as hasData. */
    public boolean hasResult() {
        return hasData();
    }

    /**
     * The reply; without one, the exception the request failed with is thrown (null for an
     * unreadable reply).
     */
    public T get() throws IOException {
        await();
        if (data == null && exception != null) {
            throw exception;
        }
        return data;
    }

    /**
     * The reply, or null.
     */
    public T peek() {
        await();
        return data;
    }

    /**
     * The server's errCode for a read reply, otherwise the code of the failure; 0 on success.
     */
    public int getErrorCode() {
        await();
        if (error != null) {
            return error.code;
        }
        if (data instanceof BaseResponse) {
            return ((BaseResponse) data).getErrorCode();
        }
        return success ? 0 : ERROR_INVALID_RESPONSE;
    }

    /** Same as getErrorCode. */
    public int getCode() {
        return getErrorCode();
    }

    public ErrorInfo getError() {
        await();
        if (error != null) {
            return error;
        }
        if (data instanceof BaseResponse) {
            BaseResponse br = (BaseResponse) data;
            return new ErrorInfo(br.getErrorCode(), br.getErrorDesc());
        }
        return success ? null : new ErrorInfo(ERROR_INVALID_RESPONSE, "invalid response");
    }

    public IOException getException() {
        await();
        return exception;
    }

    @Override
    public String toString() {
        return "RpcResult{success=" + success + ", data=" + data + ", error=" + error + "}";
    }
}
