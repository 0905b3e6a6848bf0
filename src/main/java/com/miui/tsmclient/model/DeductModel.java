/*
 * Handles auto-recharge deduct work for transit cards. It queries the deduct contract, either
 * blocking or on an IO thread with the result delivered on the main thread, and resends a stored
 * sign-contract response before each query. It also creates deduct orders and polls an order's
 * payment status. Polling has two parts: queryOrderByOrderId runs one status check, and
 * createTimerQueryTask wraps it in QueryOnSubscribe, which repeats the check with growing sleeps
 * until a paid order, a PayFailException or the end of the interval array. The card service is
 * created in onInit, so init must have run first, which create does.
 */
package com.miui.tsmclient.model;

import android.content.Context;
import android.text.TextUtils;

import com.miui.tsmclient.common.net.HttpClient;
import com.dalmedor.smartcard.Coder;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DeductInfo;
import card.api.ApiException;
import card.api.CardService;
import com.miui.tsmclient.net.request.SaveUserDeductInfoRequest;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.PrefUtils;
import com.miui.tsmclientsdk.MiTsmCallback;

import java.io.IOException;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Deals with auto recharge deduct contracts and with polling the state of
 * deduct orders.
 */
public class DeductModel extends TransitCardModel {

    /**
     * Serves contract queries, order creation and order lookups. It is assigned in onInit, so it
     * is null until init has run.
     */
    private CardService mTSMAuthManager;

    @Override
    protected void onInit() {
        super.onInit();
        mTSMAuthManager = new CardService();
    }

    /**
     * Subscription of the last async contract query, kept so the next call can unsubscribe it
     * before starting.
     */
    private Subscription mQueryDeductSubscription;

    public static DeductModel create(Context context) {
        DeductModel model = new DeductModel();
        model.init(context, null);
        return model;
    }

    /**
     * Runs queryDeductService on the IO scheduler and reports on the main thread. A null result
     * fails with -2 and an empty message. An ApiException passes on its own code and message;
     * any other error fails with -2.
     */
    public void queryDeductServiceByAsync(final CardInfo cardInfo, final MiTsmCallback listener) {

        // fromCallable defers the blocking query until subscription, so the query runs on the IO
        // scheduler chosen below rather than on the caller's thread.
        Observable<DeductInfo> deductInfoObservable = Observable
                .fromCallable(new Callable<DeductInfo>() {
                    @Override
                    public DeductInfo call() throws Exception {
                        return queryDeductService(cardInfo);
                    }
                });
        // Unsubscribing the previous query means an earlier caller's listener receives no further
        // events once a newer query starts.
        if (mQueryDeductSubscription != null) {
            mQueryDeductSubscription.unsubscribe();
        }
        mQueryDeductSubscription = deductInfoObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DeductInfo>() {
                    @Override
                    public void onCompleted() {
                        LogUtils.d("queryDeductServiceByAsync onCompleted called!");
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        LogUtils.e("queryDeductServiceByAsync onError called!");
                        if (listener == null) {
                            return;
                        }
                        if (throwable instanceof ApiException) {
                            ApiException exception = (ApiException) throwable;
                            listener.onFail(exception.mErrorCode, exception.mErrorMsg);
                        } else {
                            listener.onFail(-2, "");
                        }
                    }

                    @Override
                    public void onNext(DeductInfo deductInfo) {
                        LogUtils.d("queryDeductServiceByAsync onNext called!");
                        if (listener != null) {
                            if (deductInfo != null) {
                                listener.onSuccess(0, deductInfo);
                            } else {
                                listener.onFail(-2, "");
                            }
                        }
                    }
                });
    }

    /**
     * Blocking. First replays any stored sign-contract response, then queries the contract.
     * Returns null when the query throws ApiException.
     */
    public DeductInfo queryDeductService(CardInfo cardInfo) {
        try {
            // The report runs first on the same thread. An IOException inside it is only logged,
            // so it never stops the contract query.
            autoReportDeductInfo(cardInfo);
            return mTSMAuthManager.queryDeductContract(getContext(), cardInfo);
        } catch (ApiException e) {
            LogUtils.e("queryDeductService failed. errorCode: " + e.mErrorCode + ", msg: "
                    + e.mErrorMsg, e);
        }
        return null;
    }

    /**
     * Reads a Base64 response stored under a key built from the card type, for example
     * "key_auto_recharge_sign_contract_" followed by mCardType. If the value is neither null nor
     * empty, it sends the decoded value with a blocking SaveUserDeductInfoRequest. The stored
     * value is removed only when the request reports success, so a failed or thrown attempt is
     * tried again on the next query.
     */
    public void autoReportDeductInfo(CardInfo cardInfo) {
        String deductKey = String.format("key_auto_recharge_sign_contract_%1$s", cardInfo.mCardType);
        String responseData = PrefUtils.getString(getContext(), deductKey, null);
        LogUtils.i("responseData=" + responseData);
        if (!TextUtils.isEmpty(responseData)) {
            try {
                SaveUserDeductInfoRequest deductInfoRequest = new SaveUserDeductInfoRequest(cardInfo, Coder.decodeBase64(responseData), null);
                HttpClient.getInstance(getContext()).execute(deductInfoRequest);
                if (deductInfoRequest.isSuccess()) {
                    LogUtils.d("SaveUserDeductInfoRequest Success");
                    PrefUtils.remove(getContext(), deductKey);
                }
            } catch (IOException e) {
                LogUtils.e("SaveUserDeductInfoRequest Exception", e);
            }
        }

    }

    /**
     * Delegates to the card service with this model's context on the caller's thread; no scheduler
     * is applied here.
     */
    public ServiceResult createOrder(CardInfo cardInfo, DeductInfo deductInfo) {
        return mTSMAuthManager.createDeductOrder(getContext(), cardInfo, deductInfo);
    }

    /**
     * One status check, meant to be wrapped by createTimerQueryTask. It emits only for a paid
     * order. PayFailException stops polling at once. An unpaid, not-failed order raises
     * ApiException, and a null order raises a plain Exception. Both of these lead to another
     * attempt.
     */
    public Observable.OnSubscribe<OrderInfo> queryOrderByOrderId(final String orderId) {
        return new Observable.OnSubscribe<OrderInfo>() {
            @Override
            public void call(Subscriber<? super OrderInfo> subscriber) {
                try {
                    OrderInfo orderInfo = mTSMAuthManager.queryOrderInfoByOrderId(getContext(), orderId);
                    if (orderInfo == null) {
                        subscriber.onError(new Exception());
                        return;
                    }
                    // No onCompleted is sent for a paid order. The polling wrapper's handleNext
                    // completes the outer subscriber after the first paid result.
                    if (orderInfo.isPaid()) {
                        subscriber.onNext(orderInfo);
                    } else if (orderInfo.isPayFailed()) {
                        subscriber.onError(new PayFailException(-1, orderInfo.getStatusDesc()));
                    } else {
                        subscriber.onError(new ApiException(-1, orderInfo.getStatusDesc()));
                    }
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        };
    }

    /**
     * A separate subclass, so that handleError can tell a final payment failure from a retryable
     * error by type alone.
     */
    public static class PayFailException extends ApiException {

        public PayFailException(int errCode, String errMsg) {
            super(errCode, errMsg);
        }
    }

    /**
     * The length sets the maximum number of attempts, and entries are read only from index 1,
     * because mQueryIndex is incremented before each sleep. With this array, nine failing attempts
     * are separated by waits of 1, 2, 3, 5, 8, 13, 21 and 34 seconds, which is 87 seconds in
     * total.
     */
    private static final int[] QUERY_INTERVAL = new int[] {1, 1, 2, 3, 5, 8, 13, 21, 34};
    public <T> Observable<T> createTimerQueryTask(Observable.OnSubscribe<T> queryTask) {
        return createTimerQueryTask(queryTask, QUERY_INTERVAL);
    }

    /**
     * The array is stored as given. Entry i, for i of 1 or more, is the wait in seconds after the
     * i-th failed attempt.
     */
    public <T> Observable<T> createTimerQueryTask(Observable.OnSubscribe<T> queryTask, int[] queryInternal) {
        QueryOnSubscribe<T> onSubscribe = new QueryOnSubscribe<>(queryTask);
        onSubscribe.setQueryInternal(queryInternal);
        return Observable.create(onSubscribe);
    }

    /**
     * Runs the query task synchronously in a loop on the subscribing thread and sleeps between
     * failed attempts. The loop ends after the first onNext, on a PayFailException, or once
     * mQueryIndex reaches the interval count.
     */
    private static class QueryOnSubscribe<T> implements Observable.OnSubscribe<T> {
        private int[] mQueryInternal;
        private int mQueryIndex = 0;
        private boolean mIsQueryFinished = false;
        private Observable.OnSubscribe<T> mQueryTask;

        QueryOnSubscribe(Observable.OnSubscribe<T> queryTask) {
            mQueryTask = queryTask;
        }

        private QueryOnSubscribe<T> setQueryInternal(int[] queryInternal) {
            mQueryInternal = queryInternal;
            return this;
        }

        @Override
        public void call(final Subscriber<? super T> subscriber) {
            // The finished flag is checked as soon as the task's call returns. The loop therefore
            // relies on the task reporting its result synchronously, as queryOrderByOrderId does.
            do {
                LogUtils.d("querying");

                mQueryTask.call(new Subscriber<T>() {
                    // The inner completion is ignored; completion of the outer subscriber is
                    // driven only by handleNext.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(subscriber, e);
                    }

                    @Override
                    public void onNext(T t) {
                        handleNext(subscriber, t);
                    }
                });
            } while (!isQueryFinished());

            LogUtils.d("query finished");
        }

        /**
         * Emits and completes in one step and sets the flag that stops the do-while loop after the
         * first successful result.
         */
        private void handleNext(Subscriber<? super T> subscriber, T t) {
            ++mQueryIndex;
            subscriber.onNext(t);
            subscriber.onCompleted();
            mIsQueryFinished = true;
        }

        private void handleError(Subscriber<? super T> subscriber, Throwable e) {
            ++mQueryIndex;
            // The index is counted before this check. With the default schedule, the ninth
            // consecutive error makes isQueryFinished true and is passed on instead of being slept
            // on.
            if (e instanceof PayFailException || isQueryFinished()) {
                subscriber.onError(e);
                mIsQueryFinished = true;
            } else {
                // if the exception is not pay fail exception, repeat query job
                // until mQueryInternal's size meet
                try {
                    // This blocks whichever thread subscribed. With the default schedule, a
                    // subscription on the main thread could stall that thread for up to 87
                    // seconds.
                    Thread.sleep(mQueryInternal[mQueryIndex] * 1000);
                } catch (InterruptedException e1) {
                    // The loop still goes on to the next attempt. With the interrupt flag
                    // restored, later sleeps throw at once, so the remaining attempts run without
                    // waiting.
                    Thread.currentThread().interrupt();
                    LogUtils.e("interrupted", e1);
                }
            }
        }

        /**
         * True after a terminal event, or once every slot of the interval array has been used by
         * an attempt.
         */
        private boolean isQueryFinished() {
            return mIsQueryFinished || mQueryIndex == mQueryInternal.length;
        }
    }
}
