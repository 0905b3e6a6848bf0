/*
 * Fetches the account's transit cards on an IO thread, turns the returned JSON array into
 * AccountTransitCardInfo objects with Gson, and reports to a MiTsmCallback on the Android main
 * thread. At most one query stays subscribed at a time, because each new call and release()
 * unsubscribe the stored subscription. A successful list goes to onSuccess with code 0. A null
 * array or a thrown error ends in onFail.
 */
package com.miui.tsmclient.model.account;

import android.content.Context;

import com.google.gson.Gson;
import com.miui.dalmedor.entity.AccountTransitCardInfo;
import card.api.ApiException;
import card.api.CardService;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclientsdk.MiTsmCallback;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AccountCardsManager {
    /**
     * Performs the actual network query. One instance is made per manager and reused across
     * queries.
     */
    private final CardService mTsmAuthManager = new CardService();

    /**
     * Holds the latest query so a later call or release() can cancel it. Stays null until the
     * first query.
     */
    private Subscription mQueryAccountTransitCards;

    public AccountCardsManager(Context context) {
    }

    /**
     * Each call replaces any earlier query. A query cancelled this way never reaches its callback.
     */
    public void queryAccountTransitCards(final Context context, final MiTsmCallback callback) {
        // Cancel previous request.
        if (mQueryAccountTransitCards != null && !mQueryAccountTransitCards.isUnsubscribed()) {
            mQueryAccountTransitCards.unsubscribe();
        }

        // fromCallable runs the service call only once subscribed, and any exception it throws is
        // routed to onError below.
        mQueryAccountTransitCards = Observable
                .fromCallable(new Callable<JSONArray>() {
                    @Override
                    public JSONArray call() throws Exception {
                        return mTsmAuthManager.queryAccountTransitCards(context);
                    }
                })
                .map(new Func1<JSONArray, List<AccountTransitCardInfo>>() {
                    @Override
                    public List<AccountTransitCardInfo> call(JSONArray jsonArray) {
                        // A null array is passed on as a null list so that onNext reports it as
                        // failure code 2 instead of handing null to Gson.
                        if (jsonArray == null) {
                            return null;
                        }
                        Gson gson = new Gson();
                        // For example, an array of two objects yields a two-element fixed-size
                        // list. An empty array yields an empty list, which onNext still treats as
                        // success.
                        return Arrays.asList(gson.fromJson(jsonArray.toString(), AccountTransitCardInfo[].class));
                    }
                })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<AccountTransitCardInfo>>() {
                    @Override
                    public void onCompleted() {
                        LogUtils.d("onCompleted called!");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e("onError called! throwable: " + e);
                        // ApiException keeps the server's own code and message. IOException
                        // maps to 2 and any other error to -2, both with an empty message.
                        if (e instanceof ApiException) {
                            ApiException authApiException = (ApiException) e;
                            callback.onFail(authApiException.mErrorCode, authApiException.mErrorMsg);
                        } else if (e instanceof IOException) {
                            callback.onFail(2, "");
                        } else {
                            callback.onFail(-2, "");
                        }
                    }

                    @Override
                    public void onNext(List<AccountTransitCardInfo> cards) {
                        LogUtils.d("onNext called!");
                        // No array from the service is reported with the same code as an
                        // IOException.
                        if (cards == null) {
                            callback.onFail(2, "");
                        } else {
                            callback.onSuccess(0, cards);
                        }
                    }
                });
    }

    /**
     * Stops a pending query so its callback is not invoked afterwards. Does nothing if no query
     * was ever started.
     */
    public void release() {
        if (mQueryAccountTransitCards != null) {
            mQueryAccountTransitCards.unsubscribe();
        }
    }
}
