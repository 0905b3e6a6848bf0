/*
 * Answers requests for a key's full list of RKE functions, sending the answer to every callback
 * registered for that key. requestFullRkeStatus replies at once from the stored RKEData when it is
 * complete. Otherwise it starts one fetch per key, marked in pendingByKey, and posts a timeout on
 * the main thread. The fetch result, a parse error, a client error and the timeout all race
 * through one CancelToken, and only the first to win tryCancel notifies and clears the key's
 * callbacks.
 */
package app.carkey;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miui.dalmedor.evreza.ccc.api.EvreZaClient;
import com.miui.dalmedor.evreza.ccc.api.ResultCallback;
import com.miui.dalmedor.entity.RKEData;
import com.miui.dalmedor.entity.RKEDataHelper;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.exception.InvalidTLVException;
import com.dalmedor.smartcard.exception.TagNotFoundException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

public class RkeStatusManager {
    private final Context context;
    private volatile static RkeStatusManager INSTANCE;
    /**
     * Timeouts run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Map<String, CopyOnWriteArrayList<ResultCallback<List<String>>>> callbacksByKey = new ConcurrentHashMap<>();
    /**
     * A key present here has a fetch in flight; further requests for it return without fetching.
     */
    private Map<String, CancelToken> pendingByKey = new ConcurrentHashMap<>();

    public static RkeStatusManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (RkeStatusManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new RkeStatusManager(context);
                }
            }
        }
        return INSTANCE;
    }

    private void handleTimeout(CancelToken token, String key) {
        // The token ensures the timeout reports only if no result or error got there first.
        if (token.tryCancel()) {
            dispatchError(key, new TimeoutException());
        }
    }

    /**
     * Clearing the pending entry first lets the next requestFullRkeStatus start a new fetch. The
     * callbacks are removed before notifying, so callers must register again for the next request.
     */
    private void dispatchError(String key, Throwable error) {
        pendingByKey.remove(key);
        List<ResultCallback<List<String>>> list;
        synchronized (this) {
            list = callbacksByKey.remove(key);
        }
        if (!CollectionUtils.isListEmpty(list)) {
            for (ResultCallback<List<String>> resultCallback : list) {
                resultCallback.onError(error);
            }
        }
    }

    private void dispatchResult(String key, List<String> list) {
        // Works like dispatchError. Callbacks run on the calling thread: the client's callback
        // thread, or, for a complete stored record, the thread that called requestFullRkeStatus.
        pendingByKey.remove(key);
        List<ResultCallback<List<String>>> callbacks;
        synchronized (this) {
            callbacks = callbacksByKey.remove(key);
        }
        if (!CollectionUtils.isListEmpty(callbacks)) {
            for (ResultCallback<List<String>> resultCallback : callbacks) {
                resultCallback.onResult(list);
            }
        }
    }

    private RkeStatusManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * There is no duplicate check, so adding the same callback twice makes it run twice per
     * dispatch.
     */
    public synchronized void addCallback(String key, ResultCallback<List<String>> callback) {
        CopyOnWriteArrayList<ResultCallback<List<String>>> list = callbacksByKey.get(key);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
        }
        list.add(callback);
        callbacksByKey.put(key, list);
    }

    public void requestFullRkeStatus(String key, long timeoutMillis) {
        RKEData rkeData = RKEData.get(context, key);
        if (!rkeData.isComplete()) {
            // Callbacks added while a fetch is pending are answered by that fetch.
            if (pendingByKey.get(key) != null) {
                return;
            }
            CancelToken cancelToken = new CancelToken();
            EvreZaClient.getInstance(context).fetchBytes(key, null, new ResultCallback<byte[]>() {
                @Override
                public void onResult(byte[] bytes) {
                    Logger.debug("requestFullRkeStatus data: " + Coder.bytesToHexString(bytes));
                    try {
                        RKEDataHelper helper = new RKEDataHelper();
                        RKEData data = helper.get(context, key);
                        helper.update(context, bytes, data);
                        // If the update leaves the data incomplete, nothing is dispatched and the
                        // token stays live, so the request ends with a TimeoutException after
                        // timeoutMillis.
                        if (data.isComplete() && cancelToken.tryCancel()) {
                            // Passing the token removes the posted timeout, since the timeout was
                            // posted with this token.
                            mainHandler.removeCallbacksAndMessages(cancelToken);
                            dispatchResult(key, data.getAllRKEFunctions());
                        }
                    } catch (InvalidTLVException | TagNotFoundException e) {
                        // Parse failures cancel the timeout and report the exception to the
                        // callbacks.
                        mainHandler.removeCallbacksAndMessages(cancelToken);
                        if (cancelToken.tryCancel()) {
                            dispatchError(key, e);
                        }
                    }
                }

                @Override
                public void onError(Throwable error) {
                    mainHandler.removeCallbacksAndMessages(cancelToken);
                    if (cancelToken.tryCancel()) {
                        dispatchError(key, error);
                    }
                }
            });
            pendingByKey.put(key, cancelToken);
            // the token doubles as the handler message token so the timeout can be cancelled
            mainHandler.postDelayed(() -> {
                handleTimeout(cancelToken, key);
            }, cancelToken, timeoutMillis);
            return;
        }
        // The complete stored record is sent straight away, and the callbacks are cleared.
        dispatchResult(key, rkeData.getAllRKEFunctions());
    }

    /**
     * Removes one occurrence; the key's entry goes away once its list is empty.
     */
    public synchronized void removeCallback(String key, ResultCallback<List<String>> callback) {
        List<ResultCallback<List<String>>> list = callbacksByKey.get(key);
        if (list != null) {
            list.remove(callback);
        }
        if (CollectionUtils.isListEmpty(list)) {
            callbacksByKey.remove(key);
        }
    }

    /**
     * A one-shot flag shared by the fetch callbacks and the timeout.
     */
    private static class CancelToken {
        private boolean cancelled;

        private CancelToken() {
        }

        public synchronized boolean isCancelled() {
            return cancelled;
        }

        public synchronized void cancel() {
            cancelled = true;
        }

        /**
         * Test and set happen under one lock, so only the first caller gets true and every later
         * call returns false.
         */
        public synchronized boolean tryCancel() {
            if (cancelled) {
                return false;
            }
            cancelled = true;
            return true;
        }
    }
}
