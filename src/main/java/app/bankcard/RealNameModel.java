/*
 * Drives a real-name authentication through the UnionPay TSM service. queryBankIdentify sends a
 * request for the user's bank identity details. BankIdentifyCallback takes the answer, whether the
 * request succeeded or failed, and passes it on to startRealName while the activity is still
 * alive. startRealName builds the request parameters off the main thread, starts the
 * authentication on the main thread, and reports the outcome through sendResult: code 50 for a
 * result and 51 for an error. After a result, refreshNoticeListener sends a notice request whose
 * outcome is only logged, and release cancels both pending requests and the Rx work.
 */
package app.bankcard;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.tsmclient.entity.BankIdentifyInfo;
import com.miui.dalmedor.model.ModelBase;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.RootChecker;
import com.unionpay.tsmservice.mi.request.RealNameAuthenticationRequestParams;

import java.lang.ref.WeakReference;

import app.bankcard2.UnionPayTsmManager;

import callback.LoggingObserver;
import network.RequestManager;
import network.ResultCallback;
import response.BaseResponse;
import tsm.request.BankIdentifyInfoRequest;
import tsm.request.NotifyRealNameRequest;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class RealNameModel extends ModelBase {
    /**
     * Pending notice request, kept so that a later refresh or release can cancel it.
     */
    private NotifyRealNameRequest noticeCallback;
    /**
     * Pending identity request, kept so that a newer query or release can cancel it.
     */
    private BankIdentifyInfoRequest bankQueryCallback;
    /**
     * Created on the first startRealName call and unsubscribed in release, which stops
     * parameter-building work that has not yet delivered.
     */
    private CompositeSubscription subscription;


    /**
     * Runs on a worker thread from startRealName, so any exception thrown here reaches the
     * observer's onError. The root flag is "1" only when the device is rooted and the skip flag is
     * not set; every other combination gives "0". Name and ID number are copied only when the
     * response and its data are non-null, so a failed query with no data still yields params
     * holding the user id, merchant id and root flag.
     */
    private static RealNameAuthenticationRequestParams buildRequestParams(String str, BankIdentifyInfoRequest.BankIdentifyInfoResponse response) throws Exception {
        RealNameAuthenticationRequestParams params = new RealNameAuthenticationRequestParams();
        params.setUserId(str);
        params.setMerchantId("YOUR_MERCHANT_ID");
        if (RootChecker.isRooted() && !AppUtils.hasSkipAuthFlag()) {
            params.setRootFlag("1");
        } else {
            params.setRootFlag("0");
        }
        if (response != null && response.getData() != null) {
            BankIdentifyInfo bankIdentifyInfo = response.getData();
            params.setUserName(bankIdentifyInfo.getFullName());
            params.setIDCard(bankIdentifyInfo.getIdNo());
        }
        return params;
    }

    /**
     * Cancels the tracked notice request before replacing the field, so only the newest one is
     * held. Its success or failure is logged and nothing is reported to the caller.
     */
    public void refreshNoticeListener() {
        RequestManager.getInstance(getContext()).cancel(noticeCallback);

        noticeCallback = new NotifyRealNameRequest(new ResultCallback<BaseResponse>() {
            @Override
            public void onFailed(int errorCode, String errorMessage, BaseResponse data) {
                Logger.error(String.format("noticeServerRealNameResult failed, errorCode = %s, errorMsg = %s, data = %s", errorCode, errorMessage, data));
            }

            @Override
            public void onSuccess(BaseResponse result) {
                Logger.info("noticeServerRealNameResult succeed, result is " + result);
            }
        });
        RequestManager.getInstance(getContext()).send(noticeCallback);
    }

    @Override
    public void release() {
        if (noticeCallback != null) {
            RequestManager.getInstance(getContext()).cancel(noticeCallback);
        }
        if (bankQueryCallback != null) {
            RequestManager.getInstance(getContext()).cancel(bankQueryCallback);
        }
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.release();
    }

    public void queryBankIdentifyInfo(ResultCallback<BankIdentifyInfoRequest.BankIdentifyInfoResponse> resultCallback) {
        // Cancels the previously tracked identity request before sending a new one with the given
        // callback.
        RequestManager.getInstance(getContext()).cancel(bankQueryCallback);
        bankQueryCallback = new BankIdentifyInfoRequest(resultCallback);
        RequestManager.getInstance(getContext()).send(bankQueryCallback);
    }

    public void queryBankIdentify(Activity activity, String str) {
        // Entry point of the whole flow; the callback continues into startRealName once the
        // identity query answers.
        queryBankIdentifyInfo(new BankIdentifyCallback(activity, str, this));
    }

    public void startRealName(Activity activity, String str, BankIdentifyInfoRequest.BankIdentifyInfoResponse response) {
        Logger.debug("startRealName");
        // Each call adds its subscription to the shared composite, so a single release stops all
        // of them.
        if (subscription == null) {
            subscription = new CompositeSubscription();
        }
        // buildRequestParams, including the root check, runs on a new thread. onNext and onError
        // then run on the main thread, so the TSM call and sendResult happen there.
        Subscription subscribe = Observable.fromCallable(() -> buildRequestParams(str, response)).subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<RealNameAuthenticationRequestParams>() {
                    @Override
                    public void onNext(RealNameAuthenticationRequestParams params) {
                        // Filled only on the error path; the result path forwards the bundle
                        // returned by the service.
                        Bundle bundle = new Bundle();
                        UnionPayTsmManager.getInstance(activity).startRealNameAuth(
                                params, new UnionPayTsmManager.ResultCallback() {
                                    @Override
                                    public void onError(String errorCode, String errorMessage) {
                                        Logger.info("startRealName onError code:" + errorCode
                                                + " msg:" + errorMessage);
                                        // A null or empty error code becomes -1; otherwise the
                                        // string is parsed, so "12" is sent as 12.
                                        bundle.putInt("model_result_code",
                                                TextUtils.isEmpty(errorCode) ? -1 : Integer.parseInt(errorCode));
                                        bundle.putString("model_result_message", errorMessage);
                                        sendResult(51, bundle);
                                    }

                                    @Override
                                    public void onResult(Bundle result) {
                                        Logger.info("startRealName onResult bundle:" + result);
                                        // The result is forwarded as code 50 before the server is
                                        // notified that authentication completed.
                                        sendResult(50, result);
                                        refreshNoticeListener();
                                    }
                                }, activity);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reached when building the parameters throws. The caller gets code 51
                        // with -1 and an empty message, using the same keys as the service error
                        // path.
                        super.onError(e);
                        Logger.info("startRealName onError msg:" + e.getMessage());
                        Bundle bundle = new Bundle();
                        bundle.putInt("model_result_code", -1);
                        bundle.putString("model_result_message", "");
                        sendResult(51, bundle);
                    }
                });
        subscription.add(subscribe);
    }

    /**
     * Static, so it holds no implicit reference to the model; the model is passed in explicitly.
     * The activity is held weakly, so a pending request does not keep it alive.
     */
    private static class BankIdentifyCallback implements ResultCallback<BankIdentifyInfoRequest.BankIdentifyInfoResponse> {
        private final RealNameModel model;
        private final String userId;
        private final WeakReference<Activity> activityWeakReference;

        public BankIdentifyCallback(Activity activity, String userId,
                                    RealNameModel model) {
            this.activityWeakReference = new WeakReference<>(activity);
            this.userId = userId;
            this.model = model;
        }

        @Override
        public void onFailed(int errorCode, String erroMessage, BankIdentifyInfoRequest.BankIdentifyInfoResponse data) {
            // A failed query still starts authentication, passing whatever data arrived. If that
            // data is null, buildRequestParams leaves name and ID unset. Nothing happens once the
            // activity has been collected.
            Logger.info("queryBankIdentifyInfo onError code:" + errorCode + " msg:" + erroMessage);
            Activity activity = activityWeakReference.get();
            if (activity != null){
                model.startRealName(activity, userId, data);
            }
        }

        @Override
        public void onSuccess(BankIdentifyInfoRequest.BankIdentifyInfoResponse result) {
            Activity activity = this.activityWeakReference.get();
            if (activity != null) {
                model.startRealName(activity, userId, result);
            }
        }
    }

}
