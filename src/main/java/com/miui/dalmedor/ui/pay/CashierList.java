/*
 * Loads the payment tools available for one order and keeps the resulting CashierInfo list; the
 * order id and list can also travel in a Parcel. Each load method runs a request on the io
 * scheduler, drops unsupported or unrequested items, makes sure one item is the default, then on
 * the main thread stores the list and reports to a BulletinCallback. Subscriptions collect in a
 * CompositeSubscription that is created lazily and cancelled by dispose. writeToParcel encodes
 * each item's toString into a JSON array that readFromParcel passes back to
 * CashierInfo.createFromJson.
 */
package com.miui.dalmedor.ui.pay;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miui.dalmedor.entity.PaymentToolsResponseInfo;
import com.miui.dalmedor.entity.PaymentToolsResponseInfo.CashierInfo;
import com.miui.dalmedor.util.Logger;

import callback.BulletinCallback;

import network.RequestManager;

import rx.Observable;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import callback.LoggingObserver;

import rx.schedulers.Schedulers;

import rx.subscriptions.CompositeSubscription;

import org.json.JSONArray;
import org.json.JSONException;

import tsm.request.SpPaymentToolsRequest;
import tsm.request.PaymentToolsRequest;

public class CashierList implements Parcelable {
    /**
     * Created on the first load and shared by both load methods; it is not parcelled, so an
     * unparcelled instance starts without one.
     */
    private CompositeSubscription disposable;

    private String orderId;
    /**
     * Null until a load finishes or a parcel with items is read; a load that yields null
     * overwrites it with null.
     */
    private List<CashierInfo> cashierInfos;

    /**
     * Used only by CREATOR; orderId and the list come from the parcel.
     */
    private CashierList(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<CashierList> CREATOR =
            new Creator<CashierList>() {
                @Override
                public CashierList createFromParcel(Parcel source) {
                    return new CashierList(source);
                }

                @Override
                public CashierList[] newArray(int size) {
                    return new CashierList[size];
                }
            };

    public CashierList(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Runs asynchronously and returns at once; results arrive later through callback on the main
     * thread, and a null callback still updates cashierInfos.
     */
    public void loadCashierInfos(final Context context, List<String> payTypes, final BulletinCallback callback) {
        if (disposable == null) {
            disposable = new CompositeSubscription();
        }
        // Requested pay types are upper-cased into a copy; for example, ["card"] becomes ["CARD"],
        // which must equal getPayType() exactly. A null or empty list means no filter.
        final List<String> finalPayTypes = new ArrayList<>();
        if (payTypes != null) {
            for (int i = 0; i < payTypes.size(); i++) {
                finalPayTypes.add(payTypes.get(i).toUpperCase());
            }
        }

        // The request runs on the io scheduler, and results are delivered on the Android main
        // thread.
        Subscription subscription = Observable.fromCallable(new Callable<List<CashierInfo>>() {
            @Override
            public List<CashierInfo> call() throws Exception {
                PaymentToolsResponseInfo paymentToolsResponseInfo;
                boolean isFiltered = !finalPayTypes.isEmpty();

                // A filter switches to SpPaymentToolsRequest. Without one, PaymentToolsRequest is
                // used. Both are sent with a null session.
                if (isFiltered) {
                    paymentToolsResponseInfo = requestFilteredPaymentTools(context, null);
                } else {
                    paymentToolsResponseInfo = requestPaymentTools(context, null);
                }

                // A missing response or cashier list becomes a null result, which onNext reports
                // as failure 3.
                if (paymentToolsResponseInfo == null ||
                        paymentToolsResponseInfo.getCashierList(context) == null) {
                    return null;
                }

                List<CashierInfo> cashierInfos = null;

                boolean defaultTypeExist = false;
                cashierInfos = new ArrayList<>();
                for (CashierInfo cashierInfo : paymentToolsResponseInfo.getCashierList(context)) {
                    // Null entries and entries that report themselves unsupported for this context
                    // are skipped before the pay-type filter is applied.
                    if (cashierInfo == null || !cashierInfo.isSupport(context)) {
                        continue;
                    }

                    if (isFiltered && !finalPayTypes.contains(cashierInfo.getPayType())) {
                        continue;
                    }

                    cashierInfos.add(cashierInfo);
                    if (cashierInfo.isDefault()) {
                        defaultTypeExist = true;
                    }
                }

                // Example: if A and B are kept and neither is marked default, A becomes default.
                // This changes the CashierInfo objects taken from the response.
                if (!defaultTypeExist && !cashierInfos.isEmpty()) {
                    //set first as default
                    cashierInfos.get(0).setDefault(true);
                }

                return cashierInfos;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<List<CashierInfo>>() {
                    @Override
                    public void onNext(List<CashierInfo> cashierInfos) {
                        // Stored before the callback check, so getCashierInfos reflects the latest
                        // load even with no callback.
                        CashierList.this.cashierInfos = cashierInfos;

                        if (callback == null) {
                            return;
                        }

                        // A null or empty list is reported as failure code 3; otherwise success
                        // code 0 with the list.
                        if (cashierInfos == null || cashierInfos.isEmpty()) {
                            callback.onFailed(3, null);
                        } else {
                            callback.onSuccess(0, cashierInfos);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback == null) {
                            return;
                        }
                        // IOException maps to 2, InterruptedException to 11, and anything else to
                        // -2.
                        if (e instanceof IOException) {
                            callback.onFailed(2, null);
                        } else if (e instanceof InterruptedException) {
                            callback.onFailed(11, null);
                        } else {
                            callback.onFailed(-2, null);
                        }
                    }
                });
        // Tracked so that dispose can cancel a request still in flight.
        disposable.add(subscription);
    }

    /**
     * Same as loadCashierInfos, except that items are kept by isSupportCalneRel rather than
     * isSupport.
     */
    public void loadDeductCashierInfos(Context context, List<String> payTypes, boolean filterByUserSelect, final BulletinCallback callback) {
        // Same lazy creation as in loadCashierInfos, so dispose cancels loads of either kind.
        if (disposable == null) {
            disposable = new CompositeSubscription();
        }
        final List<String> finalPayTypes = new ArrayList<>();
        if (payTypes != null) {
            for (int i = 0; i < payTypes.size(); i++) {
                finalPayTypes.add(payTypes.get(i).toUpperCase());
            }
        }

        Subscription subscription = Observable.fromCallable(new Callable<List<CashierInfo>>() {
            @Override
            public List<CashierInfo> call() throws Exception {
                PaymentToolsResponseInfo paymentToolsResponseInfo;
                boolean isFiltered = !finalPayTypes.isEmpty();

                if (isFiltered) {
                    paymentToolsResponseInfo = requestFilteredPaymentTools(context, null);
                } else {
                    paymentToolsResponseInfo = requestPaymentTools(context, null);
                }

                if (paymentToolsResponseInfo == null ||
                        paymentToolsResponseInfo.getCashierList(context) == null) {
                    return null;
                }

                List<CashierInfo> cashierInfos = null;

                boolean defaultTypeExist = false;
                cashierInfos = new ArrayList<>();
                for (CashierInfo cashierInfo : paymentToolsResponseInfo.getCashierList(context)) {
                    if (cashierInfo == null || !cashierInfo.isSupportCalneRel(context)) {
                        continue;
                    }

                    if (isFiltered && !finalPayTypes.contains(cashierInfo.getPayType())) {
                        continue;
                    }

                    cashierInfos.add(cashierInfo);
                    if (cashierInfo.isDefault()) {
                        defaultTypeExist = true;
                    }
                }

                if (!defaultTypeExist && !cashierInfos.isEmpty()) {
                    //set first as default
                    cashierInfos.get(0).setDefault(true);
                }

                return cashierInfos;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<List<CashierInfo>>() {
                    @Override
                    public void onNext(List<CashierInfo> cashierInfos) {
                        CashierList.this.cashierInfos = cashierInfos;

                        if (callback == null) {
                            return;
                        }

                        // Reports with the same codes as loadCashierInfos.
                        if (cashierInfos == null || cashierInfos.isEmpty()) {
                            callback.onFailed(3, null);
                        } else {
                            callback.onSuccess(0, cashierInfos);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback == null) {
                            return;
                        }
                        if (e instanceof IOException) {
                            callback.onFailed(2, null);
                        } else if (e instanceof InterruptedException) {
                            callback.onFailed(11, null);
                        } else {
                            callback.onFailed(-2, null);
                        }
                    }
                });
        disposable.add(subscription);
    }

    /**
     * Called only from inside the io-scheduled callables; an IOException or InterruptedException
     * thrown here reaches onError and is mapped to 2 or 11.
     */
    private PaymentToolsResponseInfo requestPaymentTools(Context context, String session) throws IOException, InterruptedException {
        PaymentToolsRequest request = new PaymentToolsRequest(orderId, session);
        return RequestManager.getInstance(context).execute(request).get();
    }

    /**
     * Used instead of requestPaymentTools whenever a pay-type filter is present.
     */
    private PaymentToolsResponseInfo requestFilteredPaymentTools(Context context, String session) throws IOException, InterruptedException {
        SpPaymentToolsRequest request = new SpPaymentToolsRequest(orderId, session);
        return RequestManager.getInstance(context).execute(request).get();
    }

    public List<CashierInfo> getCashierInfos() {
        return cashierInfos;
    }

    /**
     * True only for a non-null, non-empty list; writeToParcel uses this to choose between a JSON
     * array and an empty string.
     */
    public boolean hasCashierInfos() {
        return cashierInfos != null && !cashierInfos.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the order writeToParcel writes: order id, then the JSON string. An empty string
     * leaves cashierInfos unchanged, which is null for a new instance. Entries that createFromJson
     * returns as null are skipped, and a JSONException is logged while the entries already added
     * are kept.
     */
    public void readFromParcel(Parcel in) {
        orderId = in.readString();
        String cashierInfosJsonString = in.readString();
        if (TextUtils.isEmpty(cashierInfosJsonString)) {
            return;
        }

        try {
            JSONArray items = new JSONArray(cashierInfosJsonString);
            cashierInfos = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                // The cast holds because writeToParcel puts only strings into the array.
                CashierInfo cashierInfo = CashierInfo.createFromJson((String) items.opt(i));
                if (cashierInfo != null) {
                    cashierInfos.add(cashierInfo);
                }
            }
        } catch (JSONException e) {
            Logger.error("failed to read CashierList from parcel", e);
        }
    }

    /**
     * Unsubscribing a CompositeSubscription also unsubscribes anything added to it later, and
     * disposable is not replaced, so loads started after this are cancelled at once.
     */
    public void dispose() {
        if (disposable != null) {
            disposable.unsubscribe();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        // A null or empty list is written as an empty string, which readFromParcel reads as "no
        // items".
        if (hasCashierInfos()) {
            JSONArray jsonArray = new JSONArray();
            for (CashierInfo cashierInfo : cashierInfos) {
                // The round trip depends on toString producing JSON that
                // CashierInfo.createFromJson accepts.
                jsonArray.put(cashierInfo.toString());
            }
            dest.writeString(jsonArray.toString());
        } else {
            dest.writeString("");
        }
    }

}
