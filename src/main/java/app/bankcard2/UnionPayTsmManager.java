/*
 * Wraps the UnionPay TSM add-on in one process-wide manager that binds the service, initializes
 * it, and then forwards phone checks, real-name auth, encryption, card-list notices, and
 * promotion, vendor-pay and transaction queries. Public entry points post a task to a main-looper
 * handler. Each task calls the service directly when initialized is set, or goes through
 * requestInit, which queues an InitCallback until bind and init finish. The bind and init outcomes
 * drain pendingCallbacks with success or error. requestInit raises initCount, and each wrapped
 * callback schedules releaseService, which lowers the count after five seconds and unbinds when it
 * reaches zero.
 */
package app.bankcard2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import tracking.AnalyticsTracker;
import tracking.TrackingDispatcher;

import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.BankCardTradingRecord;
import com.miui.dalmedor.util.Logger;
import com.unionpay.tsmservice.mi.ITsmCallback;
import com.unionpay.tsmservice.mi.UPTsmAddon;
import com.unionpay.tsmservice.mi.data.TransactionDetail;
import com.unionpay.tsmservice.mi.request.CheckUserPhoneNumberRequestParams;
import com.unionpay.tsmservice.mi.request.EncryptDataRequestParams;
import com.unionpay.tsmservice.mi.request.GetTransactionDetailsRequestParams;
import com.unionpay.tsmservice.mi.request.QueryPromotionRequestParams;
import com.unionpay.tsmservice.mi.request.QueryVendorPayStatusRequestParams;
import com.unionpay.tsmservice.mi.request.RealNameAuthenticationRequestParams;
import com.unionpay.tsmservice.mi.result.TransactionDetailsResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnionPayTsmManager {
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built manager
     * to other threads.
     */
    private static volatile UnionPayTsmManager instance;
    private final String resultKey = "result";

    /**
     * Holds the application context from getInstance. It is used for string resources and for the
     * stored trading-record tag.
     */
    private Context context;
    /**
     * Non-null from the first initService call until unbindUpService. Its presence is what tells
     * initService that a bind is already under way or done.
     */
    private UPTsmAddon.UPTsmConnectionListener connectionListener;
    private UPTsmAddon upService;
    /**
     * Set only when the service's init reports a result. It is cleared on init error, disconnect,
     * unbind and final release, and isConnected reports this flag rather than the raw binding
     * state.
     */
    private boolean initialized;
    private UnionPayKeyboardHelper authDialog;
    /**
     * Counts initService calls that a releaseService run has not yet matched. The service is
     * unbound only when a delayed release brings this count to zero.
     */
    private int initCount = 0;

    /**
     * Callbacks waiting for bind and init to finish. runPendingCallbacks or failPendingCallbacks
     * drains and clears them in one pass.
     */
    private List<InitCallback> pendingCallbacks = new ArrayList();
    /**
     * Public entry points post their work here, so task runs, queueing and the delayed releases
     * are ordered on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Private; instances come only from getInstance, which passes the application context.
     */
    private UnionPayTsmManager(Context context) {
        this.context = context;
        upService = UPTsmAddon.getInstance(context);
    }

    /**
     * Result channel for callers. An error carries the service's own code, the non-zero return
     * value of a call, or -1 when a RemoteException is thrown (empty strings in
     * queryPromotionInternal).
     */
    public interface ResultCallback {
        void onResult(Bundle result);

        void onError(String errorCode, String errorMessage);
    }

    /**
     * Defers showAuthDialog until init finishes. The Activity and listener are held weakly, so a
     * queued callback does not keep a finished Activity alive.
     */
    private class ActivityInitCallback implements InitCallback {
        private WeakReference<Activity> activityRef;
        private int logoResId;
        private WeakReference<UnionPayKeyboardHelper.EmptyKeyboardListener> callbackRef;

        public ActivityInitCallback(Activity activity, UnionPayKeyboardHelper.EmptyKeyboardListener callback, int logoResId) {
            this.activityRef = new WeakReference(activity);
            this.callbackRef = new WeakReference(callback);
            this.logoResId = logoResId;
        }

        /**
         * Reports the error only while both the Activity and the listener are still reachable;
         * otherwise nothing is told.
         */
        public void onInitError(String errorCode, String errorMessage) {
            Activity activity = activityRef.get();
            UnionPayKeyboardHelper.EmptyKeyboardListener callback = callbackRef.get();
            if (activity != null && callback != null) {
                callback.onResult(errorCode, errorMessage);
            }
        }

        /**
         * Only the Activity must survive. If the listener has been collected, showAuthDialog
         * receives null.
         */
        public void onInitSuccess() {
            Activity activity = activityRef.get();
            if (activity != null) {
                showAuthDialog(activity, callbackRef.get(), logoResId);
            }
        }
    }

    /**
     * Outcome of one initService request. A queued instance receives one of these calls when the
     * pending list is drained, and is then removed.
     */
    public interface InitCallback {
        void onInitSuccess();

        void onInitError(String errorCode, String errorMessage);
    }

    /**
     * Only the first caller's context matters. Its application context is kept so the singleton
     * does not pin an Activity, and later calls ignore the argument.
     */
    public static UnionPayTsmManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UnionPayTsmManager.class) {
                if (instance == null) {
                    instance = new UnionPayTsmManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Runs initService on the main handler without the ReleasingInitCallback wrapper. It therefore
     * raises initCount with no release scheduled, and the count falls only through a separate
     * releaseService call.
     */
    public void postInit(final InitCallback callback) {
        handler.post(new Runnable() {
            public void run() {
                initService(callback);
            }
        });
    }

    /**
     * True only between a successful init result and the next error, disconnect, unbind or final
     * release.
     */
    public boolean isConnected() {
        return initialized;
    }

    // Schedules a release of the service once the wrapped callback has run.
    private class ReleasingInitCallback implements InitCallback {
        /**
         * The caller's callback. If it is null, only the release is scheduled.
         */
        private InitCallback callback;

        public ReleasingInitCallback(InitCallback cb) {
            this.callback = cb;
        }

        /**
         * Release is scheduled on both outcomes, so the increment made by initService in
         * requestInit is paired with one delayed decrement.
         */
        public void onInitError(String errorCode, String errorMessage) {
            if (this.callback != null) {
                this.callback.onInitError(errorCode, errorMessage);
            }
            UnionPayTsmManager.this.releaseService();
        }

        public void onInitSuccess() {
            if (this.callback != null) {
                this.callback.onInitSuccess();
            }
            UnionPayTsmManager.this.releaseService();
        }
    }

    /**
     * Used by every task path that needs the service. It wraps the callback so that a
     * releaseService follows it, keeping initCount balanced.
     */
    void requestInit(InitCallback callback) {
        initService(new ReleasingInitCallback(callback));
    }

    /**
     * Handles three cases. With no listener, it queues the callback, registers a new listener and
     * binds. With a listener and initialized set, it calls onInitSuccess at once. With a listener
     * but no init result yet, it only queues. A null callback is never queued or called but still
     * counts toward initCount.
     */
    private void initService(final InitCallback callback) {
        // Incremented on every call, even when the callback is served at once, because each
        // requestInit caller later triggers one releaseService.
        this.initCount++;
        Logger.info("UPTsmAddon mUpTsmInitCount:" + this.initCount);
        if (this.connectionListener == null) {
            if (callback != null) {
                // Queued before bind so that the connect-and-init path can drain it.
                this.pendingCallbacks.add(callback);
            }
            this.connectionListener = new UPTsmAddon.UPTsmConnectionListener() {
                // A disconnect fails everything still waiting with -1 and the unavailable message.
                // It then drops the listener so the next request rebinds.
                public void onTsmDisconnected() {
                    Logger.warn("UPTsmAddon onTsmDisconnected");
                    failPendingCallbacks(String.valueOf(-1), context.getString(R.string.alert_title_up_service_unavailable));
                    unbindUpService();
                    AnalyticsTracker.getInstance().trackEvent("bank", String.format("operation_%s_success", new Object[]{"unBindUPT"}));
                }

                // Being bound is not enough: the service still needs init, and only the init
                // result marks the manager ready.
                public void onTsmConnected() {
                    Logger.info("UPTsmAddon onTsmConnected");
                    AnalyticsTracker.getInstance().trackEvent("bank", String.format("operation_%s_success", new Object[]{"bindUPT"}));
                    TrackingDispatcher.getInstance().reportEventWithTag(6, "1");
                    // The start time and info map are shared by both init outcomes, so each can
                    // report the elapsed milliseconds.
                    final long startTime = System.currentTimeMillis();
                    final Map<String, String> info = new HashMap();
                    try {
                        upService.init((Bundle) null, new ITsmCallback() {
                            public IBinder asBinder() {
                                return null;
                            }

                            public void onResult(Bundle result) throws RemoteException {
                                Logger.info("UPTsmAddon init success");
                                // Example: a start at 1000 ms and a result at 1350 ms record time
                                // "350".
                                info.put("time", String.valueOf(System.currentTimeMillis() - startTime));
                                AnalyticsTracker.getInstance().trackEvent("bank", String.format("operation_%s_success", new Object[]{"initUpEnv"}), info);
                                List<String> value = new ArrayList();
                                value.add("1");
                                value.add(info.get("time"));
                                TrackingDispatcher.getInstance().reportEventWithTags(9, value);
                                // Set before draining so that the queued work and any later
                                // request see a ready service.
                                initialized = true;
                                runPendingCallbacks();
                            }

                            public void onError(String errorCode, String errorMessage) throws RemoteException {
                                Logger.error("UPTsmAddon init error, code = " + errorCode + ", msg = " + errorMessage);
                                info.put("time", String.valueOf(System.currentTimeMillis() - startTime));
                                // The service's code is prefixed to form the failure reason; for
                                // example, code 5 gives INIT_UP_CODE_5.
                                info.put("fail_reason", "INIT_UP_CODE_" + errorCode);
                                AnalyticsTracker.getInstance().trackEvent("bank", String.format("operation_%s_failed", new Object[]{"initUpEnv"}), info);
                                List<String> value = new ArrayList();
                                value.add("-1");
                                value.add(info.get("time"));
                                value.add(info.get("fail_reason"));
                                TrackingDispatcher.getInstance().reportEventWithTags(9, value);
                                AnalyticsTracker.getInstance().trackEvent("bank", "service_failure_UPService", info);
                                initialized = false;
                                // Waiting callbacks are failed before unbinding. Unbinding nulls
                                // the listener, so a later request starts a fresh bind.
                                failPendingCallbacks(errorCode, errorMessage);
                                unbindUpService();
                            }
                        });
                    } catch (RemoteException throwable) {
                        Logger.exception("UPTsmAddon init error", throwable);
                        AnalyticsTracker.getInstance().trackEvent("bank", "service_failure_UPService", info);
                        failPendingCallbacks(String.valueOf(-1), context.getString(R.string.alert_title_up_service_unavailable));
                        unbindUpService();
                    }
                }
            };
            // Registered before bind so that the connect event has a listener to reach.
            this.upService.addConnectionListener(this.connectionListener);
            this.upService.bind();
            return;
        } else if (this.initialized) {
            if (callback != null) {
                Logger.info("UPTsmAddon onInitSuccess");
                callback.onInitSuccess();
                return;
            }
            return;
        } else if (callback != null) {
            this.pendingCallbacks.add(callback);
            return;
        } else {
            return;
        }
    }

    /**
     * Resets the manager to unbound. It clears initialized, detaches and nulls the listener so
     * initService rebinds next time, and unbinds only if the add-on still reports a connection.
     */
    private void unbindUpService() {
        initialized = false;
        upService.removeConnectionListener(connectionListener);
        connectionListener = null;
        if (upService.isConnected()) {
            upService.unbind();
        }
    }

    /**
     * Posts to the main handler. The choice between a direct call and init is made when the post
     * runs, so it sees the state at that moment.
     */
    public void startRealNameAuth(final RealNameAuthenticationRequestParams params, final ResultCallback callback, final Context context) {
        handler.post(() -> startRealNameWhenReady(params, callback, context));
    }

    /**
     * Calls directly when ready; otherwise RealNameAuthCallback carries the arguments through
     * requestInit.
     */
    private void startRealNameWhenReady(RealNameAuthenticationRequestParams params, ResultCallback callback, Context context) {
        if (initialized) {
            startRealName(params, callback, context);
        } else {
            requestInit(new RealNameAuthCallback(this, params, callback, context));
        }
    }

    /**
     * Uses the same post-then-decide pattern as the other entry points. The deferred path uses
     * ActivityInitCallback, so the Activity is held weakly while waiting.
     */
    public void showAuthDialogAsync(final Activity activity, final UnionPayKeyboardHelper.EmptyKeyboardListener callback, final int logoResId) {
        handler.post(new Runnable() {
            public void run() {
                if (initialized) {
                    showAuthDialog(activity, callback, logoResId);
                } else {
                    requestInit(new ActivityInitCallback(activity, callback, logoResId));
                }
            }
        });
    }

    /**
     * Clears the helper but keeps the instance. The helper is released and dropped only when
     * releaseService brings initCount to zero.
     */
    public void releaseAuthDialog() {
        if (this.authDialog != null) {
            this.authDialog.clear();
        }
    }

    /**
     * Does nothing for a null Activity. The helper is built once, with the first Activity and logo
     * seen; later calls reuse it and only replace the listener before showing it.
     */
    private void showAuthDialog(Activity activity, UnionPayKeyboardHelper.EmptyKeyboardListener callback, int logoResId) {
        if (activity == null) {
            return;
        }
        if (this.authDialog == null) {
            this.authDialog = new UnionPayKeyboardHelper(activity, logoResId);
        }
        this.authDialog.setListener(callback);
        this.authDialog.show();
    }

    /**
     * Reads a field from the keyboard helper. Returns an empty string when no helper has been
     * built or it has been released.
     */
    public String getAuthInfo(String key) {
        if (this.authDialog != null) {
            return this.authDialog.getInputByKey(key);
        }
        return "";
    }

    /**
     * Deferred through PhoneCheckTask, which calls checkUserPhoneNumberNow either directly or
     * after init.
     */
    public void checkUserPhoneNumber(final CheckUserPhoneNumberRequestParams params, final ResultCallback callback) {
        handler.post(new PhoneCheckTask(this, params, callback));
    }

    /**
     * Expects an initialized service. The outcome arrives in one of three ways: the service's
     * async onResult or onError, a non-zero synchronous return code, or a RemoteException reported
     * as -1 with its message.
     */
    void checkUserPhoneNumberNow(CheckUserPhoneNumberRequestParams params, final ResultCallback callback) {
        try {
            int ret = this.upService.checkUserPhoneNumber(params, new ITsmCallback() {
                public void onResult(Bundle result) throws RemoteException {
                    if (callback != null) {
                        callback.onResult(result);
                    }
                    // Tracking runs after the caller's callback on both outcomes.
                    AnalyticsTracker.getInstance().trackEvent("bank", String.format("operation_%s_success", new Object[]{"checkUserPhoneNumber"}));
                    TrackingDispatcher.getInstance().reportEventWithTag(8, "1");
                }

                public void onError(String errorCode, String errorMessage) throws RemoteException {
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                    AnalyticsTracker.getInstance().trackEvent("bank", String.format("operation_%s_failed", new Object[]{"checkUserPhoneNumber"}));
                    TrackingDispatcher.getInstance().reportEventWithTag(8, "-1");
                }

                public IBinder asBinder() {
                    return null;
                }
            });
            // A non-zero return is passed on as the error code with an empty message; for example,
            // 10 becomes "10".
            if (ret != 0 && callback != null) {
                callback.onError(String.valueOf(ret), "");
            }
        } catch (RemoteException e) {
            if (callback != null) {
                callback.onError(String.valueOf(-1), e.getMessage());
            }
        }
    }

    /**
     * Handles results the same way as checkUserPhoneNumberNow, and passes the caller's Context
     * through to the service call.
     */
    void startRealName(RealNameAuthenticationRequestParams params, final ResultCallback callback, Context context) {
        try {
            int ret = this.upService.startRealName(params, new ITsmCallback() {
                public void onResult(Bundle result) throws RemoteException {
                    if (callback != null) {
                        callback.onResult(result);
                    }
                    AnalyticsTracker.getInstance().trackEvent("bank", String.format("operation_%s_success", new Object[]{"startRealName"}));
                    TrackingDispatcher.getInstance().reportEventWithTag(8, "1");
                }

                public void onError(String errorCode, String errorMessage) throws RemoteException {
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                    AnalyticsTracker.getInstance().trackEvent("bank", String.format("operation_%s_failed", new Object[]{"startRealName"}));
                    TrackingDispatcher.getInstance().reportEventWithTag(8, "-1");
                }

                public IBinder asBinder() {
                    return null;
                }
            }, context);
            if (ret != 0 && callback != null) {
                callback.onError(String.valueOf(ret), "");
            }
        } catch (RemoteException e) {
            if (callback != null) {
                callback.onError(String.valueOf(-1), e.getMessage());
            }
        }
    }

    /**
     * Deferred through CardListTask, which calls notifyCardListChanged either directly or after
     * init.
     */
    public void notifyCardListChangedAsync(ResultCallback callback) {
        this.handler.post(new CardListTask(this, callback));
    }

    /**
     * Tells the service that the card list changed, with no extra data. Results are forwarded
     * without tracking.
     */
    void notifyCardListChanged(final ResultCallback callback) {
        try {
            int ret = this.upService.cardListStatusChanged((Bundle) null, new ITsmCallback() {
                public void onResult(Bundle result) throws RemoteException {
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }

                public void onError(String errorCode, String errorMessage) throws RemoteException {
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }

                public IBinder asBinder() {
                    return null;
                }
            });
            if (ret != 0 && callback != null) {
                callback.onError(String.valueOf(ret), "");
            }
        } catch (RemoteException ex) {
            if (callback != null) {
                callback.onError(String.valueOf(-1), ex.getMessage());
            }
        }
    }

    /**
     * Fetches details incrementally. The request carries the token and the tag stored from the
     * last fetch, and the tag in the reply is saved for the next one. The caller receives the
     * results as JSON of trading records, newest first.
     */
    void fetchTransactionDetails(final String tokenId, final ResultCallback callback) {
        Bundle bundle = new Bundle();
        GetTransactionDetailsRequestParams params = new GetTransactionDetailsRequestParams();
        bundle.putString("tokenId", tokenId);
        bundle.putString("tag", BankCardTradingRecord.getLastUpdatedTag(this.context));
        params.setParams(bundle);
        try {
            int ret = this.upService.getTransactionDetails(params, new ITsmCallback.Stub() {
                public void onResult(Bundle result) throws RemoteException {
                    Logger.info("UPTsmAddon getTransactionDetails onResult");
                    // A missing result object is treated as zero details and an empty tag, and
                    // that empty tag is still stored.
                    TransactionDetailsResult detailsResult = (TransactionDetailsResult) result.getParcelable("result");
                    TransactionDetail[] details = detailsResult == null ? new TransactionDetail[0] : detailsResult.getTransactionDetails();
                    String tag = detailsResult == null ? "" : detailsResult.getLastUpdatedTag();
                    BankCardTradingRecord.updateLastUpdatedTag(UnionPayTsmManager.this.context, tag);
                    if (callback != null) {
                        // Records are built only when a callback is present, but the tag is
                        // updated either way.
                        List<BankCardTradingRecord> records = UnionPayTsmManager.this.toTradingRecords(details);
                        Bundle resultData = new Bundle();
                        resultData.putString("transactionDetail", BankCardTradingRecord.toJson(records));
                        callback.onResult(resultData);
                    }
                }

                public void onError(String errorCode, String errorMessage) throws RemoteException {
                    Logger.info("UPTsmAddon getTransactionDetails onError");
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });
            Logger.info("UPTsmAddon getTransactionDetails result:" + ret);
            if (ret != 0 && callback != null) {
                callback.onError(String.valueOf(ret), "");
            }
        } catch (RemoteException ex) {
            Logger.exception(this.context.getString(R.string.alert_title_up_service_unavailable), ex);
            if (callback != null) {
                callback.onError(String.valueOf(-1), this.context.getString(R.string.alert_title_up_service_unavailable));
            }
        }
    }

    /**
     * Deferred through PromotionTask, which calls queryPromotionInternal either directly or after
     * init.
     */
    public void queryPromotion(final String token, final String queryId, final ResultCallback callback) {
        this.handler.post(new PromotionTask(this, token, queryId, callback));
    }

    /**
     * Packs the token and queryId into the request bundle. Errors follow the usual return-code and
     * callback rules, except that a RemoteException is reported with an empty code and message.
     */
    void queryPromotionInternal(final String token, final String queryId, final ResultCallback callback) {
        Logger.debug("UPTsmAddon queryPromotionInternalImpl queryId = " + queryId);
        Bundle bundle = new Bundle();
        QueryPromotionRequestParams params = new QueryPromotionRequestParams();
        bundle.putString("token", token);
        bundle.putString("queryId", queryId);
        params.setParams(bundle);
        try {
            int ret = this.upService.queryPromotion(params, new ITsmCallback() {
                public void onResult(Bundle result) throws RemoteException {
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }

                public void onError(String errorCode, String errorMessage) throws RemoteException {
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }

                public IBinder asBinder() {
                    return null;
                }
            });
            if (ret != 0 && callback != null) {
                callback.onError(String.valueOf(ret), "");
            }
        } catch (RemoteException e) {
            Logger.exception("UPTsmAddon queryPromotion error", e);
            if (callback != null) {
                callback.onError("", "");
            }
        }
    }

    /**
     * Deferred through VendorPayStatusTask.
     */
    public void queryVendorPayStatus(final ResultCallback callback) {
        this.handler.post(new VendorPayStatusTask(this, callback));
    }

    /**
     * Sends a request with a null reserve field. The outcome reaches the caller through the
     * service callback or, if the call throws, as -1 with the exception message.
     */
    void queryVendorPayStatusInternal(final ResultCallback callback) {
        QueryVendorPayStatusRequestParams params = new QueryVendorPayStatusRequestParams();
        params.setReserve(null);
        try {
            this.upService.queryVendorPayStatus(params, new ITsmCallback() {
                public void onResult(Bundle result) throws RemoteException {
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }

                public void onError(String errorCode, String errorMessage) throws RemoteException {
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }

                public IBinder asBinder() {
                    return null;
                }
            });
        } catch (RemoteException e) {
            if (callback != null) {
                callback.onError(String.valueOf(-1), e.getMessage());
            }
        }
    }

    /**
     * Deferred through TransactionDetailsTask, which always goes through requestInit.
     */
    public void queryTransactionDetails(final String tokenId, final ResultCallback callback) {
        this.handler.post(new TransactionDetailsTask(this, tokenId, callback));
    }

    /**
     * Deferred through EncryptDataTask, which calls encryptDataNow either directly or after init.
     */
    public void encryptData(final EncryptDataRequestParams params, final ResultCallback callback) {
        handler.post(new EncryptDataTask(this, params, callback));
    }

    /**
     * Uses the same return-code, callback and exception handling as checkUserPhoneNumberNow,
     * tracked under its own operation name.
     */
    void encryptDataNow(EncryptDataRequestParams params, final ResultCallback callback) {
        try {
            int ret = this.upService.encryptData(params, new ITsmCallback() {
                public void onResult(Bundle result) throws RemoteException {
                    if (callback != null) {
                        callback.onResult(result);
                    }
                    AnalyticsTracker.getInstance().trackEvent("bank", String.format("operation_%s_success", new Object[]{"encryptDataUP"}));
                    TrackingDispatcher.getInstance().reportEventWithTag(8, "1");
                }

                public void onError(String errorCode, String errorMessage) throws RemoteException {
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                    AnalyticsTracker.getInstance().trackEvent("bank", String.format("operation_%s_failed", new Object[]{"encryptDataUP"}));
                    TrackingDispatcher.getInstance().reportEventWithTag(8, "-1");
                }

                public IBinder asBinder() {
                    return null;
                }
            });
            if (ret != 0 && callback != null) {
                callback.onError(String.valueOf(ret), "");
            }
        } catch (RemoteException e) {
            if (callback != null) {
                callback.onError(String.valueOf(-1), e.getMessage());
            }
        }
    }

    /**
     * Converts service details to trading records. It skips any that fail conversion or have no
     * normalized date, so the sort below never compares a null date.
     */
    private List<BankCardTradingRecord> toTradingRecords(TransactionDetail[] transactionDetails) {
        List<BankCardTradingRecord> records = new ArrayList();
        for (TransactionDetail detail : transactionDetails) {
            BankCardTradingRecord tradingRecord = BankCardTradingRecord.fromUPDetail(detail);
            if (!(tradingRecord == null || tradingRecord.getTransactionNormalDate() == null)) {
                records.add(tradingRecord);
            }
        }
        // Newest records first
        Collections.sort(records, new Comparator<BankCardTradingRecord>() {
            // The arguments are reversed for descending order: if lhs is earlier than rhs,
            // rhs.compareTo(lhs) is positive, so lhs goes after rhs.
            public int compare(BankCardTradingRecord lhs, BankCardTradingRecord rhs) {
                return rhs.getTransactionNormalDate().compareTo(lhs.getTransactionNormalDate());
            }
        });
        return records;
    }

    /**
     * Tells every waiting callback about the failure, then empties the list so that none is told
     * twice.
     */
    private void failPendingCallbacks(String errorCode, String errorMessage) {
        for (InitCallback cb : this.pendingCallbacks) {
            cb.onInitError(errorCode, errorMessage);
        }
        this.pendingCallbacks.clear();
    }

    /**
     * Success counterpart of failPendingCallbacks; it clears the list only after the loop.
     */
    private void runPendingCallbacks() {
        for (InitCallback cb : this.pendingCallbacks) {
            cb.onInitSuccess();
        }
        this.pendingCallbacks.clear();
    }

    /**
     * The decrement is delayed by 5000 ms so that a request arriving soon after keeps the binding.
     * Example: two requestInit calls raise initCount to 2, and their releases later drop it to 1,
     * then 0, which unbinds and frees the keyboard helper. A third request inside the delay lifts
     * the count back before it reaches 0.
     */
    public void releaseService() {
        this.handler.postDelayed(new Runnable() {
            public void run() {
                initCount = initCount - 1;
                // More releases than inits would push the count negative. It is reset to 0
                // instead, and nothing is unbound on that run.
                if (initCount < 0) {
                    initCount = 0;
                    return;
                }
                Logger.info("UPTsmAddon release count:" + initCount);
                // With the last user gone, the service is unbound and the keyboard helper is
                // freed, so the next showAuthDialog builds a new one.
                if (initCount == 0) {
                    initialized = false;
                    unbindUpService();
                    if (authDialog != null) {
                        authDialog.release();
                        authDialog = null;
                    }
                }
            }
        }, 5000);
    }
}
