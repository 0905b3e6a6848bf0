/*
 * Binds an authorization code to a card's refund channel and queries that channel's current
 * authorization. Each call runs a CardService request on a new thread and receives the
 * ServiceResult on the Android main thread, which then drives the RefundAuthorizationView
 * callbacks. Neither subscription is stored by the presenter.
 */
package com.miui.tsmclient.presenter;

import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.RefundAuthorizationInfo;
import com.miui.dalmedor.entity.RefundChannelInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;

import callback.LoggingObserver;
import card.api.CardService;

import java.util.concurrent.Callable;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 退款授权Presenter
 */
public class RefundAuthorizationPresenter extends BaseTsmPresenter<RefundAuthorizationView> {

    /**
     * 绑定退补通道授权
     */
    public void bindAuthorization(final CardInfo cardInfo, final String authCode, final String bindType) {
        // Loading starts on the calling thread before the request is scheduled.
        getView().onRefundLoadStart();
        Observable.fromCallable(new Callable<ServiceResult>() {
            @Override
            public ServiceResult call() {
                return new CardService().bindRefundAuthorization(mContext, cardInfo, authCode, bindType);
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult result) {
                        // The view is told the request is done and is then passed the success flag
                        // of the result.
                        getView().onRefundDone();
                        getView().showRefundLoading(result.isSuccess());
                    }
                });
    }

    /**
     * 获取退补通道授权信息
     */
    public void getAuthInfo(final RefundChannelInfo channelInfo, final CardInfo cardInfo) {
        Observable.fromCallable(new Callable<ServiceResult>() {
            @Override
            public ServiceResult call() {
                // A null channel skips the service call; a plain new ServiceResult takes the same
                // success or error path instead.
                if (channelInfo != null) {
                    return new CardService().queryRefundAuthorization(mContext, channelInfo, cardInfo);
                }
                return new ServiceResult();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult result) {
                        if (result.isSuccess()) {
                            Object[] data = result.data;
                            // A success with no data falls through to the error path below.
                            if (data != null && data.length > 0) {
                                RefundAuthorizationInfo info = (RefundAuthorizationInfo) data[0];

                                getView().showRefundAuthorization(info);
                                return;
                            }
                        }
                        // A non-empty server message is shown as is; otherwise the text is looked
                        // up from the result code.
                        getView().showRefundError(TextUtils.isEmpty(result.message) ? ErrorMessages.getErrorMessage(mContext, result.code) : result.message);
                    }
                });
    }
}
