/*
 * Loads the account's transit cards through CardService on the io scheduler and parses the
 * returned JSON array with Gson into AccountTransitCardInfo objects. It reports to a
 * BulletinCallback on the main thread. Starting a load drops the one still pending, and cancel
 * drops the current one.
 */
package app.transit;

import android.content.Context;

import com.google.gson.Gson;
import com.miui.dalmedor.entity.AccountTransitCardInfo;
import com.miui.dalmedor.util.Logger;

import callback.BulletinCallback;

import rx.Observer;
import rx.Subscription;

import rx.functions.Func1;

import card.api.ApiException;
import card.api.CardService;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CardInfoLoader {
    private Subscription subscription;
    private final CardService api = new CardService();

    /**
     * The context argument is unused, and loadCards takes its own.
     */
    public CardInfoLoader(Context context) {
    }

    public void loadCards(final Context context, final BulletinCallback callback) {
        // A pending load is unsubscribed first, so its callback is not invoked after a newer load
        // starts.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        subscription = Observable.fromCallable(new Callable<JSONArray>() {
            @Override
            public JSONArray call() throws Exception {
                return api.queryTransitCards(context);
            }
        }).map(new Func1<JSONArray, List<AccountTransitCardInfo>>() {
            @Override
            public List<AccountTransitCardInfo> call(JSONArray array) {
                // A null response array becomes a null list, which onNext below reports as failure code
                // 2.
                if (array == null) {
                    return null;
                }
                // Arrays.asList gives a fixed-size list backed by the parsed array.
                return Arrays.asList(new Gson().fromJson(array.toString(), AccountTransitCardInfo[].class));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<AccountTransitCardInfo>>() {
            @Override
            public void onCompleted() {
                Logger.debug("onCompleted called!");
            }

            @Override
            public void onNext(List<AccountTransitCardInfo> data) {
                Logger.debug("onNext called!");
                if (data == null) {
                    callback.onFailed(2, "");
                } else {
                    callback.onSuccess(0, data);
                }
            }

            // Errors from queryTransitCards or from parsing arrive here. ApiException passes its
            // own code and message, IOException maps to 2 like a null array, and anything else
            // maps to -2. The last two cases both send an empty message.
            @Override
            public void onError(Throwable t) {
                Logger.error("onError called! throwable: " + t);
                if (t instanceof ApiException) {
                    ApiException e = (ApiException) t;
                    callback.onFailed(e.mErrorCode, e.mErrorMsg);
                } else if (t instanceof IOException) {
                    callback.onFailed(2, "");
                } else {
                    callback.onFailed(-2, "");
                }
            }
        });
    }

    public void cancel() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }
}
