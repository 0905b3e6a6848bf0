/*
 * Fetches card configuration groups and bulletin lists from the network through a shared
 * RequestManager, either blocking on the calling thread or via callbacks. The discount,
 * option-list and excluded-suffix lookups each build a GroupConfigRequest for a fixed group id,
 * and each first asks the manager to cancel the request held for that slot. Bulletins come from a
 * blocking query. The async variant wraps that query in an RxJava observable that runs on the io
 * scheduler and delivers on the main thread. Async subscriptions are collected in one
 * CompositeSubscription, and onDestroy unsubscribes them and cancels the held config requests.
 */
package com.miui.dalmedor.model;

import android.content.Context;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.dalmedor.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import card.api.CardService;
import callback.BulletinCallback;
import rx.subscriptions.CompositeSubscription;
import rx.android.schedulers.AndroidSchedulers;
import callback.LoggingObserver;
import rx.Subscription;
import rx.Observable;
import rx.schedulers.Schedulers;
import network.RequestManager;
import network.ResultCallback;
import tsm.request.BulletinListRequest;
import tsm.request.GroupConfigRequest;

public class BankCardConfigModel extends ModelBase {
    protected CardService service;
    /**
     * Created in init, so it exists only after attach has run. It holds every bulletin
     * subscription so onDestroy can drop them together.
     */
    private CompositeSubscription subscriptions;
    private GroupConfigRequest suffixRequest;
    private GroupConfigRequest optionRequest;
    private GroupConfigRequest discountRequest;

    public static BankCardConfigModel create(Context context) {
        BankCardConfigModel model = new BankCardConfigModel();
        model.attach(context, null);
        return model;
    }

    /**
     * Cancels the given request, then blocks until the config for groupId arrives. The new request
     * carries no callback because the result is returned directly. Any exception, including a
     * failed execute, is logged and turns into a null return.
     */
    private GroupConfigInfo querySyncConfig(GroupConfigRequest request, BankCardInfo cardInfo, String groupId) {
        try {
            RequestManager.getInstance(getContext()).cancel(request);
            request = new GroupConfigRequest(cardInfo, groupId, null);
            return RequestManager.getInstance(getContext()).execute(request).getResult();
        } catch (Exception e) {
            Logger.logException("queryGroupConfigSync failed", e);
        }
        return null;
    }

    @Override
    protected void init() {
        subscriptions = new CompositeSubscription();
        service = new CardService();
    }

    @Override
    protected void onDestroy() {
        if(subscriptions != null){
            subscriptions.unsubscribe();
        }
        RequestManager.getInstance(getContext()).cancel(optionRequest);
        RequestManager.getInstance(getContext()).cancel(discountRequest);
        RequestManager.getInstance(getContext()).cancel(suffixRequest);
        super.onDestroy();
    }

    public BulletinResponseInfo queryBulletins(final String cardType, CardInfo cardInfo, final Map<String, String> extraData) throws IOException, InterruptedException {
        // Stays empty when no card is given, so the request is still sent, just without a CPLC.
        String cplc = "";
        if (cardInfo != null) {
            cplc = cardInfo.getTerminal().getCPLC();
        }

        BulletinListRequest request = new BulletinListRequest(
                cardType,
                cardInfo,
                cplc,
                extraData);

        BulletinResponseInfo info = null;
        try {
            // Failures are logged rather than thrown, so callers must treat a null return as a
            // failed query.
            info = RequestManager.getInstance(getContext()).execute(request).getResult();
        } catch (Exception e) {
            Logger.logException("BulletinListSyncRequest Exception occurred", e);
        }
        return info;
    }

    public void getBulletinsAsync(final String cardType, final CardInfo cardInfo, final Map<String, String> extraData, final BulletinCallback callback) {
        // Fails fast on a null callback, since every outcome, success or failure, is reported only
        // through it.
        if(callback == null){
            throw new IllegalArgumentException("listener can't be null");
        }

        Subscription subscription = Observable.fromCallable(new Callable<List<BulletinResponseInfo.BulletinInfo>>() {
            @Override
            public List<BulletinResponseInfo.BulletinInfo> call() throws Exception {
                BulletinResponseInfo info = queryBulletins(cardType, cardInfo, extraData);
                // Null is passed on as a value so that onNext can report it as a failed query
                // rather than it arriving as an error.
                if(info == null){
                    return null;
                }
                List<BulletinResponseInfo.BulletinInfo> result = new ArrayList<BulletinResponseInfo.BulletinInfo>();
                // A response without a bulletin list counts as success with an empty list.
                if(info.getBulletinList() == null){
                    return result;
                }
                for (BulletinResponseInfo.BulletinInfo bulletinInfo : info.getBulletinList()) {
                    // Null entries are skipped, so the callback gets only non-null bulletins.
                    if(bulletinInfo == null){
                        continue;
                    }
                    result.add(bulletinInfo);
                }
                return result;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<List<BulletinResponseInfo.BulletinInfo>>() {
                    @Override
                    public void onNext(List<BulletinResponseInfo.BulletinInfo> bulletinInfos) {
                       // a null list means the query itself failed
                       if(bulletinInfos == null){
                           // Code 2 with an empty message marks a failed query. Code 0 in the
                           // other branch marks success, even when the list is empty.
                           callback.onFailed(2, "");
                       }else{
                           callback.onSuccess(0, bulletinInfos);
                       }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Any exception thrown by the callable arrives here and is reported with
                        // code -1 after the base observer has handled it.
                        callback.onFailed(-1, "");
                    }

                });

        // Kept so that onDestroy can unsubscribe it, which stops the callback from firing after
        // the model is destroyed.
        subscriptions.add(subscription);
    }


    public void queryBankDiscount(BankCardInfo cardInfo, ResultCallback<GroupConfigInfo> callback) {
        // Only one discount request is held. A new query asks the manager to cancel the previous
        // one before enqueuing, and the result comes back through the callback rather than a
        // return value.
        RequestManager.getInstance(getContext()).cancel(discountRequest);
        discountRequest = new GroupConfigRequest(cardInfo, "MIPAY_BANK_DISCOUNT", callback);
        RequestManager.getInstance(getContext()).enqueue(discountRequest);
    }

    public GroupConfigInfo queryExcludeSuffix(BankCardInfo cardInfo) {
        return querySyncConfig(suffixRequest, cardInfo, "MIPAY_EXCLUDE_SUFFIX_BANK_LIST");
    }

    /**
     * Follows the same blocking pattern as querySyncConfig, but the request is kept in
     * optionRequest so that onDestroy can cancel it as well.
     */
    public GroupConfigInfo queryOptionGroups(BankCardInfo cardInfo){
        RequestManager manager = RequestManager.getInstance(getContext());
        manager.cancel(optionRequest);
        optionRequest = new GroupConfigRequest(cardInfo, "MIPAY_OPTION_LIST", null);
        try {
            return manager.execute(optionRequest).getResult();
        } catch (Exception e) {
            Logger.logException("queryOptionGroupConfigSync failed", e);
        }

        return null;
    }

}
