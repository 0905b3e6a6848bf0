/*
 * Runs order operations off the main thread and reports each one to a MiTsmCallback on the main
 * thread. The operations are creating an order through CreateOrderTask, listing unfinished orders
 * that match one card's type, and looking up an order by id. Each call records its Rx subscription
 * in a shared list, and release walks that list to unsubscribe them all. Results go to onSuccess
 * with code 0, while createOrder and queryOrderInfo map their failures to onFail codes.
 */
package com.miui.tsmclient.model;

import mvp.BaseModel;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.entity.CardInfo;
import card.api.ApiException;
import card.api.CardService;
import com.miui.dalmedor.pay.OrderInfo;
import task.CreateOrderTask;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclientsdk.MiTsmCallback;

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

public class OrderModel extends BaseModel {
    /**
     * The subscriptions of the requests, so release can cancel them.
     */
    private List<Subscription> mSubscriptions;

    public static OrderModel create(Context context) {
        OrderModel model = new OrderModel();
        model.init(context, null);
        return model;
    }

    @Override
    protected void onInit() {
        // Must exist before any request method runs, since each of them appends its subscription
        // here.
        mSubscriptions = new ArrayList<>();
    }

    @Override
    public void release() {
        for (Subscription subscription : mSubscriptions) {
            subscription.unsubscribe();
        }
    }

    public void createOrder(final int orderType, final CardInfo cardInfo, Bundle extraParams, final MiTsmCallback listener) {
        // Unlike the two query methods, which tolerate a null listener inside their callbacks,
        // createOrder refuses to start without one.
        if (listener == null) {
            throw new IllegalArgumentException("listener can't be null");
        }

        // CreateOrderTask is the subscribe action, so the order is only built once the observable
        // is subscribed.
        Observable<CreateOrderTask.OrderResult> observable = Observable.create(
                new CreateOrderTask(getContext(), orderType, cardInfo, extraParams));

        // observeOn is listed before subscribeOn, yet the task still runs on the IO scheduler and
        // results still arrive on the main thread.
        Subscription subscription = observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SimpleSubscriber<CreateOrderTask.OrderResult>() {
                    @Override
                    public void onNext(CreateOrderTask.OrderResult result) {
                        // Code 0 delivers the order info. Any other code, for example 5, is passed
                        // to onFail together with the task's message.
                        if (result.code == 0) {
                            listener.onSuccess(0, result.orderInfo);
                        } else {
                            listener.onFail(result.code, result.message);
                        }
                    }
                });
        // Kept in the list so release can cancel every request this model started.
        mSubscriptions.add(subscription);
    }

    public void queryUnFinishedOrder(final CardInfo cardInfo, final MiTsmCallback listener) {
        Callable<List<OrderInfo>> callable = new Callable<List<OrderInfo>>() {
            @Override
            public List<OrderInfo> call() throws Exception {
                JSONArray orderListResp = null;
                // An ApiException is logged instead of rethrown. The query then returns null
                // below, and that null reaches the listener through onSuccess.
                try {
                    orderListResp = new CardService().queryByUserId(getContext());
                } catch (ApiException e) {
                    LogUtils.e("queryByUserId failed. errorCode: " + e.mErrorCode + ", msg: " + e.mErrorMsg, e);
                }

                if (orderListResp == null) {
                    return null;
                }

                List<OrderInfo> orderInfos = new ArrayList<>();
                try {
                    int count = orderListResp.length();
                    for (int i = 0; i < count; ++i) {
                        JSONObject json = orderListResp.getJSONObject(i);
                        LogUtils.d("queryByUserIdResp", json.toString());
                        String cardName = json.optString("cardName");
                        // Only orders whose cardName equals the card's type are kept.
                        // TextUtils.equals also treats two nulls as equal.
                        if (TextUtils.equals(cardInfo.mCardType, cardName)) {
                            OrderInfo info = new OrderInfo();
                            info.parse(json);
                            orderInfos.add(info);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed entry stops the loop, but the orders parsed before it are still
                    // returned.
                    LogUtils.e("parse queryByUserId resp failed!", e);
                }

                return orderInfos;
            }
        };

        Observable<List<OrderInfo>> task = Observable.fromCallable(callable);
        Subscription subscription = task.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<List<OrderInfo>>() {
                    @Override
                    public void onNext(List<OrderInfo> orderInfo) {
                        // A null listener is allowed here: the result is simply dropped.
                        if (listener != null) {
                            listener.onSuccess(0, orderInfo);
                        }
                    }
                });
        mSubscriptions.add(subscription);
    }

    public void queryOrderInfo(final String orderId, final MiTsmCallback listener) {

        Observable<OrderInfo> task = Observable.fromCallable(new Callable<OrderInfo>() {
            @Override
            public OrderInfo call() throws Exception {
                // An ApiException thrown here is not caught, so it reaches onError with its code
                // intact.
                return new CardService().queryByOrderId(getContext(), orderId);
            }
        });

        Subscription subscription = task.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<OrderInfo>() {
                    @Override
                    public void onNext(OrderInfo orderInfo) {
                        if (listener != null) {
                            listener.onSuccess(0, orderInfo);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e("queryByOrderId failed.", e);
                        if (listener == null) {
                            return;
                        }

                        // An ApiException keeps its own code and message. Any other error becomes
                        // -2 with a null message.
                        if (e instanceof ApiException) {
                            ApiException ex = (ApiException) e;
                            listener.onFail(ex.mErrorCode, ex.mErrorMsg);
                        } else {
                            listener.onFail(-2, null);
                        }
                    }
                });
        // Recorded so that release can unsubscribe it before a late callback fires.
        mSubscriptions.add(subscription);
    }
}
