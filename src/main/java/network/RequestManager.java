package network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.common.net.HttpLifecycleManager;

import request.BaseRequest;
import request.RequestTrackerRegistry;

/**
 * Sends the app's requests to the wallet server. execute sends on the calling thread and
 * returns the result; enqueue sends on a worker thread, hands the outcome to the request's
 * callback on the main thread, and returns a result that waits for it.
 *
 * The outcome: a reply the request reads as success goes to onSuccess; a reply with another
 * errCode goes to onFailed with that code and errDesc; a network failure (code 2), an HTTP
 * status other than 2xx (that status as the code) or an unreadable reply (code 16) goes to
 * onFailed with no reply. A network failure is retried as often as the request's retry count
 * says, and then carries the app's text for it (the exception goes to the log).
 */
public class RequestManager {
    private static final String TAG = "RequestManager";
    private static volatile RequestManager sInstance;

    private final Context context;
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<BaseRequest<?>, Boolean> running = new ConcurrentHashMap<>();

    private RequestManager(Context context) {
        this.context = context;
        AtomicInteger count = new AtomicInteger();
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "request-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public static RequestManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (RequestManager.class) {
                if (sInstance == null) {
                    sInstance = new RequestManager(context == null ? null : context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Sends the request on this thread. A network failure is thrown; otherwise the result is
     * returned: the reply whatever its errCode, or (without a reply) the HTTP status or code 16.
     * The request's callback, if any, gets the outcome too.
     */
    public <T> RpcResult<T> execute(BaseRequest<T> request) throws IOException {
        request.clearCanceled();
        RpcResult<T> result = perform(request);
        deliver(request, result);
        IOException e = result.getException();
        if (e != null && !(e instanceof RequestException)) {
            throw e;
        }
        return result;
    }

    /**
     * Sends the request on a worker thread; the callback gets the outcome on the main thread.
     */
    public <T> RpcResult<T> enqueue(BaseRequest<T> request) {
        RpcResult<T> handle = RpcResult.pending();
        request.clearCanceled();
        running.put(request, Boolean.TRUE);
        executor.execute(() -> {
            RpcResult<T> result;
            try {
                result = perform(request);
            } catch (RuntimeException e) {
                Log.e(TAG, "request failed: " + request, e);
                result = RpcResult.failure(RpcResult.ERROR_INVALID_RESPONSE, String.valueOf(e.getMessage()), null);
                request.setResponse(result);
            } finally {
                running.remove(request);
            }
            deliver(request, result);
            handle.complete(result);
        });
        return handle;
    }

    /**
     * The callback of a canceled request is not called; a request already on the wire still
     * finishes. Sending the request again sends it anew. Canceling null does nothing.
     */
    public void cancel(BaseRequest<?> request) {
        if (request != null) {
            request.cancel();
            running.remove(request);
        }
    }

    /*
     * The callers name the same calls in several ways: submit, send, sendRequest, add, register
     * and addListener send like enqueue; cancelRequest, remove, unregister and
     * removeListener cancel like cancel; from and get are getInstance.
     */

    public static RequestManager from(Context context) {
        return getInstance(context);
    }

    public static RequestManager get(Context context) {
        return getInstance(context);
    }

    public <T> RpcResult<T> submit(BaseRequest<T> request) {
        return enqueue(request);
    }

    public <T> RpcResult<T> send(BaseRequest<T> request) {
        return enqueue(request);
    }

    public <T> RpcResult<T> sendRequest(BaseRequest<T> request) {
        return enqueue(request);
    }

    /**
     * A call that sends the request when it is executed.
     */
    public <T> Call<T> newCall(BaseRequest<T> request) {
        return new Call<>(request);
    }

    public final class Call<T> {
        private final BaseRequest<T> request;

        Call(BaseRequest<T> request) {
            this.request = request;
        }

        /**
         * Sends the request on this thread and returns its reply (null if it was unreadable).
         */
        public T execute() throws IOException {
            return RequestManager.this.execute(request).get();
        }

        /**
         * Sends the request on this thread and tells whether it succeeded.
         */
        public boolean isSuccessful() throws IOException {
            return RequestManager.this.execute(request).isSuccess();
        }
    }

    public <T> RpcResult<T> add(BaseRequest<T> request) {
        return enqueue(request);
    }

    public <T> RpcResult<T> register(BaseRequest<T> request) {
        return enqueue(request);
    }

    public <T> RpcResult<T> addListener(BaseRequest<T> request) {
        return enqueue(request);
    }

    public void cancelRequest(BaseRequest<?> request) {
        cancel(request);
    }

    public void remove(BaseRequest<?> request) {
        cancel(request);
    }

    public void unregister(BaseRequest<?> request) {
        cancel(request);
    }

    public void removeListener(BaseRequest<?> request) {
        cancel(request);
    }

    private <T> RpcResult<T> perform(BaseRequest<T> request) {
        RpcResult<T> result = null;
        int attemptsLeft = Math.max(0, request.getRetryCount());
        while (result == null) {
            if (request.isCanceled()) {
                result = RpcResult.failure(RpcResult.ERROR_CANCELED, "canceled", null);
                break;
            }
            try {
                result = sendOnce(request);
            } catch (RequestException e) {
                result = RpcResult.failure(e.getStatusCode(), e.getMessage(), e);
            } catch (IOException e) {
                if (attemptsLeft-- > 0) {
                    Log.w(TAG, "network error, retrying " + request + ": " + e);
                    continue;
                }
                Log.w(TAG, "network error for " + request, e);
                result = RpcResult.failure(RpcResult.ERROR_NETWORK, ErrorMessages.getErrorMessage(context, ErrorMessages.ERROR_NETWORK), e);
            }
        }
        if (request.getResponse() != result) {
            request.setResponse(result);
        }
        return result;
    }

    private <T> RpcResult<T> sendOnce(BaseRequest<T> request) throws IOException {
        request.addExtraParams();
        String url = request.getFullUrl();
        String body = request.sendsParamsInQuery() ? null : request.getBody();
        HttpLifecycleManager lifecycle = HttpLifecycleManager.getInstance();
        RequestTrackerRegistry trackers = RequestTrackerRegistry.getInstance();
        lifecycle.onStart(url);
        trackers.onRequestStart(url);
        RequestSender.Response response;
        try {
            response = RequestSender.send(request.getMethod(), url, request.getHeaders(),
                    request.getContentType(), body, request.getConnectTimeout(), request.getReadTimeout(),
                    request.getDownloadTarget());
        } catch (IOException e) {
            lifecycle.onStop(url, -1);
            trackers.onRequestEnd(url, -1);
            throw e;
        }
        lifecycle.onStop(url, response.getStatus());
        trackers.onRequestEnd(url, response.getStatus());
        if (!response.isOk()) {
            throw new RequestException(response.getStatus(), "HTTP " + response.getStatus() + " for " + request);
        }
        try {
            request.readStringResponse(true, response.getBody());
        } catch (IOException e) {
            Log.w(TAG, "invalid response for " + request + ": " + e.getMessage());
            return RpcResult.failure(RpcResult.ERROR_INVALID_RESPONSE, e.getMessage(), null);
        }
        RpcResult<T> result = request.getResponse();
        result.setSuccess(request.isSuccess());
        return result;
    }

    private <T> void deliver(BaseRequest<T> request, RpcResult<T> result) {
        ResultCallback<T> callback = request.getCallback();
        if (callback == null || request.isCanceled()) {
            return;
        }
        mainHandler.post(() -> {
            if (request.isCanceled()) {
                return;
            }
            if (result.isSuccess()) {
                callback.onSuccess(result.peek());
            } else {
                ErrorInfo error = result.getError();
                callback.onFailed(error == null ? RpcResult.ERROR_INVALID_RESPONSE : error.code,
                        error == null ? null : error.message, result.peek());
            }
        });
    }
}
