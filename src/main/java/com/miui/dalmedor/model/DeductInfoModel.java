/*
 * Queries a card's auto-deduct service and the payment status of orders through CardService, using
 * RxJava to move blocking work off the caller. queryDeductService first uploads any locally cached
 * sign-contract response and then queries the service. queryDeductServiceAsync runs it on the io
 * scheduler and reports to a BulletinCallback on the main thread. withRetry wraps a one-shot
 * OnSubscribe such as queryOrderInfo so it is re-invoked with sleeps until it emits, fails with
 * PayFailedException or runs out of intervals. init creates the CardService, so attach via create2
 * before querying.
 */
package com.miui.dalmedor.model;

import android.content.Context;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DeductInfo;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.tsmclient.model.ServiceResult;

import callback.BulletinCallback;

import java.io.IOException;
import java.util.concurrent.Callable;

import tsm.request.SaveUserDeductInfoRequest;
import card.api.ApiException;
import card.api.CardService;
import com.dalmedor.smartcard.Coder;
import network.RequestManager;
import request.GsonRequest;
import response.BaseResponse;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DeductInfoModel extends CardListModel {
    // Delays in seconds between query attempts, indexed by attempt count
    private static final int[] retryIntervals = new int[]{1, 1, 2, 3, 5, 8, 13, 21, 34};
    /**
     * Created in init; used by every query method.
     */
    private CardService deductService;
    /**
     * Holds the latest async deduct query. It is unsubscribed when a new query starts and in
     * onDestroy.
     */
    private Subscription subscription;

    /**
     * finished and retryCount belong to the instance rather than to a subscriber, so all
     * subscriptions to one Observable from withRetry share them.
     */
    private static class RetryingSubscribe<T> implements Observable.OnSubscribe<T> {
        private int[] intervals;
        private boolean finished = false;
        private int retryCount = 0;
        private Observable.OnSubscribe<T> source;

        RetryingSubscribe(Observable.OnSubscribe<T> source) {
            this.source = source;
        }

        /**
         * Returns this so it can be chained in withRetry, which always sets intervals before call
         * reads intervals.length.
         */
        private RetryingSubscribe<T> withIntervals(int[] intervals) {
            this.intervals = intervals;
            return this;
        }

        /**
         * Setting finished makes isDone true, which ends the do-while loop in call after this
         * attempt.
         */
        private void emitResult(Subscriber<? super T> observer, T result) {
            this.retryCount++;
            observer.onNext(result);
            observer.onCompleted();
            this.finished = true;
        }

        /**
         * retryCount is incremented before it indexes intervals. With the default table, source
         * runs at most nine times, sleeping 1, 2, 3, 5, 8, 13, 21 and 34 seconds between attempts,
         * 87 s in all, before the ninth failure reaches the observer.
         */
        private void retryOnError(Subscriber<? super T> observer, Throwable throwable) {
            this.retryCount++;
            // A PayFailedException ends the retries at once. Any other error is retried until
            // retryCount equals intervals.length.
            if ((throwable instanceof PayFailedException) || isDone()) {
                observer.onError(throwable);
                this.finished = true;
                return;
            }
            try {
                Thread.sleep(((long) this.intervals[this.retryCount]) * 1000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop goes on to the next attempt without
                // finishing the sleep.
                Thread.currentThread().interrupt();
                Logger.error("interrupted", e);
            }
        }

        private boolean isDone() {
            return this.finished || this.retryCount == this.intervals.length;
        }

        @Override
        public void call(final Subscriber<? super T> observer) {
            // Runs synchronously on the calling thread, including the sleeps. It expects source to
            // call onNext or onError before it returns.
            do {
                Logger.info("querying");
                // Each attempt gets a fresh inner Subscriber. The source's onCompleted is ignored
                // because emitResult completes the outer observer itself.
                this.source.call(new Subscriber<T>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(T value) {
                        RetryingSubscribe.this.emitResult(observer, value);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        RetryingSubscribe.this.retryOnError(observer, throwable);
                    }
                });
            } while (!isDone());
            Logger.info("query finished");
        }
    }

    /**
     * Marks an order whose payment failed. RetryingSubscribe treats it as final and does not retry
     * it.
     */
    public static class PayFailedException extends ApiException {
        public PayFailedException(int error, String msg) {
            super(error, msg);
        }
    }

    public static DeductInfoModel create2(Context context) {
        DeductInfoModel model = new DeductInfoModel();
        model.attach(context, null);
        return model;
    }

    public void saveUserDeductInfo(CardInfo cardInfo) {
        // The preference key is per card type. For example, a card type of "X" gives
        // key_auto_recharge_sign_contract_X.
        String key = String.format("key_auto_recharge_sign_contract_%1$s", new Object[]{cardInfo.mCardType});
        String responseData = PreferenceUtils.getString(getContext(), key, null);
        Logger.verbose("responseData=" + responseData);
        if (!TextUtils.isEmpty(responseData)) {
            try {
                // The stored value is Base64-decoded and sent with execute, in line before the
                // caller's query continues.
                GsonRequest<BaseResponse> request = new SaveUserDeductInfoRequest(cardInfo, Coder.decodeBase64(responseData), null);
                RequestManager.getInstance(getContext()).execute(request);
                if (request.isSuccess()) {
                    Logger.info("SaveUserDeductInfoRequest Success");
                    // The key is removed only on success, so a failed upload is tried again on the
                    // next queryDeductService.
                    PreferenceUtils.remove(getContext(), key);
                }
            } catch (IOException e) {
                // An IOException from decoding or sending is only logged, and the cached value
                // stays in place.
                Logger.error("SaveUserDeductInfoRequest Exception", e);
            }
        }
    }

    public ServiceResult queryDeductResult(CardInfo cardInfo, DeductInfo deductInfo) {
        return this.deductService.queryDeductResult(getContext(), cardInfo, deductInfo);
    }

    public <T> Observable<T> withDefaultRetry(Observable.OnSubscribe<T> source) {
        return withRetry(source, retryIntervals);
    }

    /**
     * Each call makes a new RetryingSubscribe, so every returned Observable starts with its own
     * count at zero.
     */
    public <T> Observable<T> withRetry(Observable.OnSubscribe<T> source, int[] intervals) {
        return Observable.create(new RetryingSubscribe<T>(source).withIntervals(intervals));
    }

    /**
     * Returns null when CardService throws ApiException. Other exceptions propagate to the caller.
     */
    public DeductInfo queryDeductService(final CardInfo cardInfo) {
        try {
            saveUserDeductInfo(cardInfo);
            return this.deductService.queryDeductService(getContext(), cardInfo);
        } catch (ApiException e) {
            Logger.error("queryDeductService failed. errorCode: " + e.mErrorCode + ", msg: " + e.mErrorMsg, e);
            return null;
        }
    }

    public void queryDeductServiceAsync(final CardInfo cardInfo, final BulletinCallback bulletinCallback) {
        Observable asyncResult = Observable.fromCallable(new Callable<DeductInfo>() {
            @Override
            public DeductInfo call() throws Exception {
                return DeductInfoModel.this.queryDeductService(cardInfo);
            }
        });
        // Dropping the previous subscription means only the latest query reports to its callback.
        if (this.subscription != null) {
            this.subscription.unsubscribe();
        }
        this.subscription = asyncResult.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<DeductInfo>() {
            @Override
            public void onCompleted() {
                Logger.info("queryDeductServiceByAsync onCompleted called!");
            }

            @Override
            public void onNext(DeductInfo deductInfo) {
                Logger.info("queryDeductServiceByAsync onNext called!");
                if (bulletinCallback != null) {
                    // A null result, which is what queryDeductService returns after an
                    // ApiException, is reported as code -2 with an empty message.
                    if (deductInfo != null) {
                        bulletinCallback.onSuccess(0, deductInfo);
                    } else {
                        bulletinCallback.onFailed(-2, "");
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.warn("queryDeductServiceByAsync onError called!");
                if (bulletinCallback != null) {
                    if (e instanceof ApiException) {
                        ApiException apiException = (ApiException) e;
                        bulletinCallback.onFailed(apiException.mErrorCode, apiException.mErrorMsg);
                        return;
                    }
                    bulletinCallback.onFailed(-2, "");
                }
            }
        });
    }

    /**
     * Makes one order query per subscription. A paid order is emitted. A failed payment raises
     * PayFailedException, which is final under RetryingSubscribe. A null order or any other status
     * raises an error that withRetry retries. onCompleted is never called here; the retry wrapper
     * completes the outer observer.
     */
    public Observable.OnSubscribe<OrderInfo> queryOrderInfo(final String orderId) {
        return new Observable.OnSubscribe<OrderInfo>() {
            @Override
            public void call(Subscriber<? super OrderInfo> observer) {
                try {
                    OrderInfo orderInfo = DeductInfoModel.this.deductService.queryOrderInfo(DeductInfoModel.this.getContext(), orderId);
                    if (orderInfo == null) {
                        observer.onError(new Exception());
                    } else if (orderInfo.isPaid()) {
                        observer.onNext(orderInfo);
                    } else if (orderInfo.isPayFailed()) {
                        observer.onError(new PayFailedException(-1, orderInfo.getStatusDesc()));
                    } else {
                        observer.onError(new ApiException(-1, orderInfo.getStatusDesc()));
                    }
                } catch (Exception e) {
                    observer.onError(e);
                }
            }
        };
    }

    @Override
    protected void init() {
        super.init();
        // Runs after super.init(); deductService is null until here.
        this.deductService = new CardService();
    }

    @Override
    public void onDestroy() {
        // Unsubscribes after the base teardown, so a pending async query no longer reaches its
        // callback.
        super.onDestroy();
        if (this.subscription != null) {
            this.subscription.unsubscribe();
        }
    }
}
