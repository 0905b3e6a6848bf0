/*
 * Starts order creation and order queries on background threads and reports their results to a
 * BulletinCallback on the main thread. requestTransaction wraps a CreateOrderTask in an
 * Observable, while queryByOrderId and queryByUserId call CardService inside fromCallable. Every
 * subscription is appended to a list owned by the instance, and release walks that list and
 * unsubscribes each entry. Success is passed as onSuccess with code 0. Failures go to onFailed
 * only from requestTransaction and queryByOrderId.
 */
package com.miui.dalmedor.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.util.LogUtil;

import callback.BulletinCallback;

import callback.LoggingObserver;
import task.CreateOrderTask;
import card.api.ApiException;
import card.api.CardService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Each request adds its subscription to subscriptions so that release can cancel every request
 * started through this instance.
 */
public class OrderQueryModel extends ModelBase {
    /**
     * Set in init and only ever appended to; release unsubscribes the entries but leaves them in
     * the list.
     */
    private List<Subscription> subscriptions;

    public static OrderQueryModel create(Context context) {
        // The model is attached with a null second argument; the list itself comes from init.
        OrderQueryModel model = new OrderQueryModel();
        model.attach(context, null);
        return model;
    }

    @Override
    protected void init() {
        subscriptions = new ArrayList<>();
    }

    /**
     * The callback must be non-null here, unlike the two query methods. Although observeOn is
     * written before subscribeOn, the task still runs on the io scheduler and results arrive on
     * the main thread, because subscribeOn sets where the source runs wherever it sits in the
     * chain.
     */
    public void requestTransaction(int type, CardInfo cardInfo, Bundle extra, BulletinCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("listener can't be null");
        }

        final Observable observable = Observable.create(new CreateOrderTask(getContext(), type, cardInfo, extra));
        Subscription subscription = observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new LoggingObserver<CreateOrderTask.OrderResult>() {
                    @Override
                    public void onNext(CreateOrderTask.OrderResult result) {
                        // result.code is read directly, so the task must never emit a null result.
                        // Code 0 is success; any other code is forwarded with its message and
                        // error info.
                        if (result.code == 0) {
                            callback.onSuccess(0, result.orderInfo);
                        } else {
                            callback.onFailed(result.code, result.message, result.errorInfo);
                        }
                    }
                });

        subscriptions.add(subscription);
    }

    /**
     * The callback may be null; then results are dropped and errors are only logged.
     */
    public void queryByOrderId(final String orderId, final BulletinCallback callback) {
        final Observable observable = Observable.fromCallable(new Callable<OrderInfo>() {
            @Override
            public OrderInfo call() throws Exception {
                OrderInfo orderInfo = new CardService().queryByOrderId(getContext(), orderId);
                return orderInfo;
            }
        });
        Subscription subscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<OrderInfo>() {
                    @Override
                    public void onNext(OrderInfo parcelable) {
                        if (callback != null) {
                            callback.onSuccess(0, parcelable);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("queryByOrderId failed.", e);
                        if (callback == null) {
                            return;
                        }
                        // An ApiException supplies the server's code and message. Any other error
                        // is reported as code -2 with a null message.
                        if (e instanceof ApiException) {
                            ApiException apiExp = (ApiException) e;
                            callback.onFailed(apiExp.mErrorCode, apiExp.mErrorMsg);
                        } else {
                            callback.onFailed(-2, null);
                        }
                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * ApiException and JSONException are caught inside the callable, so those failures reach the
     * callback as onSuccess rather than onFailed. A failed call gives onSuccess(0, null), and a
     * parse error gives the orders read before it. Other exceptions go to the observer's onError,
     * which is not overridden here.
     */
    public void queryByUserId(final CardInfo cardInfo, final BulletinCallback callback) {

        Observable observable = Observable.fromCallable(new Callable<List<OrderInfo>>() {
            @Override
            public List<OrderInfo> call() throws Exception {
                JSONArray tempJsonArray = null;

                try {
                    tempJsonArray = new CardService().queryByUserId(getContext());
                } catch (ApiException e) {
                    LogUtil.e("queryByUserId failed. errorCode: " + e.mErrorCode + ", msg: " + e.mErrorMsg, e);
                }

                // Null is emitted as a value, so onNext passes it to the callback as a null list.
                if (tempJsonArray == null) {
                    return null;
                }

                List<OrderInfo> infoList = new ArrayList<OrderInfo>();
                try {
                    for (int i = 0; i < tempJsonArray.length(); i++) {
                        JSONObject jsonObject = tempJsonArray.getJSONObject(i);
                        LogUtil.d("queryByUserIdResp", jsonObject.toString());

                        // Keep only the orders that belong to the given card type
                        String cardName = jsonObject.optString("cardName");
                        // cardInfo is dereferenced for every entry, so it must be non-null
                        // whenever the array has entries. optString returns an empty string for a
                        // missing name, so if mCardType is "X", entries named "X" are kept and
                        // unnamed ones are skipped.
                        if (TextUtils.equals(cardInfo.mCardType, cardName)) {
                            OrderInfo orderInfo = new OrderInfo();
                            orderInfo.parse(jsonObject);
                            infoList.add(orderInfo);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed entry ends the loop early, and the orders parsed before it are
                    // still returned.
                    LogUtil.e("parse queryByUserId resp failed!", e);
                }

                return infoList;
            }
        });

        Subscription subscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<List<OrderInfo>>() {
                    @Override
                    public void onNext(List<OrderInfo> infoList) {
                        if (callback != null) {
                            callback.onSuccess(0, infoList);
                        }
                    }
                });

        subscriptions.add(subscription);
    }


    /**
     * This goes over every subscription recorded so far, including requests that have already
     * completed, so no callback fires after release.
     */
    @Override
    public void release() {
        for (Subscription subscription : subscriptions) {
            subscription.unsubscribe();
        }
    }
}
