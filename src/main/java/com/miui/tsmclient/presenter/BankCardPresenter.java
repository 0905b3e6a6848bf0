/*
 * Drives bank card payment and coupon lookup, each in one of two modes chosen by setStandardMode.
 * A payment runs on an RxJava io thread and reaches the TsmResultView as real-name data or an
 * error; its subscription is kept so onRelease can cancel it. Coupon lookup either asks the model
 * directly or fetches a pay token and then blocks on an asynchronous promotion query. onInit must
 * run before startPay or queryCoupons, since it creates the model and the subscription set.
 */
package com.miui.tsmclient.presenter;

import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.InAppTransData;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.model.BankCardModel;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import callback.LoggingObserver;
import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;
import app.bankcard2.UnionPayTsmManager;

public class BankCardPresenter extends BaseTsmPresenter<TsmResultView> {

    private BankCardModel mModel;
    private CompositeSubscription mSubscriptions;

    /**
     * A single-thread scheduler that stopPayResultRetry shuts down; once shut down it cannot be
     * restarted, so the presenter cannot reuse it.
     */
    private final ScheduledExecutorService mScheduledExecutorService = Executors.newScheduledThreadPool(1);
    private int mPayResultRetryCount;

    /**
     * Defaults to false, so the non-standard calls are used unless setStandardMode(true) is called
     * first.
     */
    private boolean isStandardMode;

    /**
     * Reads the mode when the callable runs on the io thread, not when startPay is called; the two
     * model calls take the same arguments in opposite order.
     */
    private ServiceResult createPayRequest(InAppTransData inAppTransData, BankCardInfo selectedCard) throws Exception {
        if (isStandardMode) {
            return mModel.startPay(inAppTransData, selectedCard);
        } else {
            return mModel.payWithCard(selectedCard, inAppTransData);
        }
    }

    private void stopPayResultRetry() {
        // The isShutdown check makes repeat calls no-ops, so the retry count is reset only on the
        // first call.
        if (!mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService.shutdownNow();
            mPayResultRetryCount = 0;
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        mSubscriptions = new CompositeSubscription();
        mModel = new BankCardModel();
        subscribe(mModel);
    }

    @Override
    protected void onRelease() {
        unsubscribe(mModel);
        stopPayResultRetry();
        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }
        super.onRelease();
    }

    public Bundle queryCoupons(InAppTransData inAppTransData, CardInfo cardInfo) {
        Bundle result;
        // In standard mode cardInfo is cast to BankCardInfo, which throws ClassCastException for
        // any other CardInfo subtype.
        if (isStandardMode) {
            result = mModel.queryCoupons(inAppTransData, (BankCardInfo) cardInfo);
        } else {
            String token = mModel.getPayParams(cardInfo, inAppTransData);
            Logger.debug("BankCardPresenter fetchPromotionList token：" + token);
            // An empty or null token ends the lookup with null before any promotion query is sent.
            if (TextUtils.isEmpty(token)) {
                return null;
            }

            // The one-element array lets the callback hand back its Bundle, since an anonymous
            // class can only capture effectively final locals; the latch makes this method wait
            // for either callback.
            final CountDownLatch latch = new CountDownLatch(1);
            final Bundle[] results = new Bundle[1];

            UnionPayTsmManager.getInstance(mContext).queryPromotion(token, inAppTransData.getQueryId(), new UnionPayTsmManager.ResultCallback() {
                @Override
                public void onResult(Bundle bundle) {
                    Logger.info("BankCardPresenter Query promotion success :" + bundle);
                    results[0] = bundle;
                    latch.countDown();
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    Logger.debug("BankCardPresenter Query promotion error :" + errorCode + ", " + errorMsg);
                    latch.countDown();
                }
            });

            try {
                // Blocks the calling thread for at most 6 seconds; on timeout, on the error
                // callback, or on interrupt results[0] is still null here and null is returned.
                latch.await(6L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Logger.error("BankCardPresenter syncFetchPromotion invoke failed with an InterruptedException!", e);
            }

            result = results[0];
        }

        return result;
    }

    public void setStandardMode(boolean isStandardMode) {
        this.isStandardMode = isStandardMode;
    }

    public void startPay(InAppTransData inAppTransData, BankCardInfo selectedCard) {
        Subscription subscription = Observable.fromCallable(() -> createPayRequest(inAppTransData, selectedCard))
                .subscribeOn(Schedulers.io())
                .compose(bindToPresenter())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult serviceResult) {
                        super.onNext(serviceResult);
                        // A successful result with no first data item is reported as an error with
                        // the result's own code and message.
                        if (serviceResult.isSuccess() && serviceResult.data[0] != null) {
                            InAppTransData transData = (InAppTransData) serviceResult.data[0];
                            getView().onRealNameResult(transData.toBundle());
                        } else {
                            getView().showResultError(serviceResult.code, serviceResult.message);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // An exception is logged by LoggingObserver and reported to the view as
                        // an unknown error, so the payment does not wait forever.
                        super.onError(throwable);
                        getView().showResultError(ErrorMessages.ERROR_UNKNOWN, throwable.getMessage());
                    }
                });
        mSubscriptions.add(subscription);
    }
}
