/*
 * Loads bank-card configuration groups and bulletins through the shared HttpClient. The three
 * config queries all go through queryGroupConfig, and each kind keeps its own pending
 * GroupConfigRequest field, so a repeat query of one kind cancels only the earlier query of that
 * same kind. Bulletins are fetched in a blocking call by getAllBulletin, which
 * getBulletinListAsync runs on an IO thread before reporting to a MiTsmCallback on the main
 * thread. onRelease tears down both the pending HTTP requests and the Rx subscriptions.
 */
package com.miui.tsmclient.model;

import mvp.BaseModel;

import android.content.Context;

import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import card.api.CardService;
import tsm.request.BulletinListRequest;
import tsm.request.GroupConfigRequest;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclientsdk.MiTsmCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MiPayBindListModel extends BaseModel {
    private GroupConfigRequest mOptionConfigListRequest;
    private GroupConfigRequest mDiscountConfigListRequest;
    private GroupConfigRequest mExcludingSuffixBankConfigListRequest;

    /**
     * Holds every bulletin subscription so that onRelease can unsubscribe all of them in one call.
     */
    private CompositeSubscription mSubscriptions;

    protected CardService mTSMAuthManager;

    public static MiPayBindListModel create(Context context) {
        MiPayBindListModel model = new MiPayBindListModel();
        model.init(context, null);
        return model;
    }

    @Override
    protected void onInit() {
        // getBulletinListAsync adds to this set, and onRelease checks it for null before
        // unsubscribing.
        mSubscriptions = new CompositeSubscription();
        mTSMAuthManager = new CardService();
    }

    public void queryDiscountGroupConfig(BankCardInfo cardInfo, ResponseListener<GroupConfigInfo> listener) {
        // The stored request is passed in so queryGroupConfig can cancel the previous discount
        // query. The returned request is stored so the field always points at the live one.
        mDiscountConfigListRequest = queryGroupConfig(mDiscountConfigListRequest, cardInfo, "MIPAY_BANK_DISCOUNT", listener);
    }

    public void queryOptionGroupConfig(BankCardInfo cardInfo, ResponseListener<GroupConfigInfo> listener) {
        mOptionConfigListRequest = queryGroupConfig(mOptionConfigListRequest, cardInfo, "MIPAY_OPTION_LIST", listener);
    }

    /**
     * Cancels the given pending request and enqueues a new one; returns the new request so it can be cancelled later.
     */
    private GroupConfigRequest queryGroupConfig(GroupConfigRequest request, BankCardInfo cardInfo, String configGroup, ResponseListener<GroupConfigInfo> listener) {
        HttpClient.getInstance(getContext()).cancel(request);
        GroupConfigRequest newRequest = new GroupConfigRequest(cardInfo, configGroup, listener);
        HttpClient.getInstance(getContext()).enqueue(newRequest);
        return newRequest;
    }

    /**
     * Blocks on the HTTP call, and getBulletinListAsync runs it on an IO scheduler. Any exception
     * from execute or getResult is logged and swallowed, so a failure comes back as null instead
     * of being thrown.
     */
    public BulletinResponseInfo getAllBulletin(String sms, CardInfo cardInfo, Map<String, String> extraParams) throws IOException, InterruptedException {
        String cplc = "";
        // Without a card, no CPLC is read from a terminal and the request is built without one.
        if (cardInfo != null) {
            cplc = cardInfo.getTerminal().getCPLC();
        }
        BulletinListRequest request = new BulletinListRequest(
                sms,
                cardInfo,
                cplc,
                extraParams);

        BulletinResponseInfo bulletinResponseInfo = null;
        try {
            bulletinResponseInfo = HttpClient.getInstance(getContext()).execute(request).getResult();
        } catch (Exception e) {
            LogUtils.e("BulletinListSyncRequest Exception occurred", e);
        }

        return bulletinResponseInfo;
    }

    public void getBulletinListAsync(final String sms, final CardInfo cardInfo, final Map<String, String> extraParams, final MiTsmCallback listener) {
        // Rejected up front because every outcome below, success or failure, calls the listener.
        if (listener == null) {
            throw new IllegalArgumentException("listener can't be null");
        }

        Observable<List<BulletinResponseInfo.BulletinInfo>> observable = Observable.fromCallable(
                new Callable<List<BulletinResponseInfo.BulletinInfo>>() {
                    @Override
                    public List<BulletinResponseInfo.BulletinInfo> call() throws Exception {
                        BulletinResponseInfo bulletinResponseInfo = getAllBulletin(sms, cardInfo, extraParams);
                        // Null means the request failed inside getAllBulletin. Passing null on
                        // lets onNext report it as code 2.
                        if (bulletinResponseInfo == null) {
                            return null;
                        }
                        List<BulletinResponseInfo.BulletinInfo> bulletinList = new ArrayList<>();
                        List<BulletinResponseInfo.BulletinInfo> bulletinInfos = bulletinResponseInfo.getBulletinList();
                        // A response with no list counts as a success with an empty list, not as a
                        // failure.
                        if (bulletinInfos == null) {
                            return bulletinList;
                        }

                        for (BulletinResponseInfo.BulletinInfo bulletinInfo : bulletinInfos) {
                            // Null entries are dropped, so [a, null, b] reaches the listener as
                            // [a, b].
                            if (bulletinInfo == null) {
                                continue;
                            }
                            bulletinList.add(bulletinInfo);
                        }
                        return bulletinList;
                    }
                });

        // Work runs on the IO scheduler and callbacks arrive on the main thread, so the listener
        // may update UI directly.
        Subscription subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<List<BulletinResponseInfo.BulletinInfo>>() {
                    @Override
                    public void onNext(List<BulletinResponseInfo.BulletinInfo> bulletinList) {
                        if (bulletinList == null) {
                            // Code 2 marks a request that produced no response, while 0 carries
                            // the filtered list.
                            listener.onFail(2, "");
                        } else {
                            listener.onSuccess(0, bulletinList);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Exceptions thrown outside getAllBulletin's own catch, such as from
                        // getBulletinList, end here. They are reported as -1, which is distinct
                        // from the 2 used for a null response.
                        super.onError(e);
                        listener.onFail(-1, "");
                    }
                });
        // Recorded so that onRelease can stop the callback if the model is released first.
        mSubscriptions.add(subscription);
    }

    public void queryExcludingSuffixBankGroupConfigList(BankCardInfo cardInfo, ResponseListener<GroupConfigInfo> listener) {
        mExcludingSuffixBankConfigListRequest = queryGroupConfig(mExcludingSuffixBankConfigListRequest, cardInfo, "MIPAY_EXCLUDE_SUFFIX_BANK_LIST", listener);
    }

    @Override
    protected void onRelease() {
        // Subscriptions are cut first so no bulletin callback fires after release. Then the latest
        // request of each of the three config kinds is cancelled, and finally the base release
        // runs.
        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }
        HttpClient.getInstance(getContext()).cancel(mOptionConfigListRequest);
        HttpClient.getInstance(getContext()).cancel(mDiscountConfigListRequest);
        HttpClient.getInstance(getContext()).cancel(mExcludingSuffixBankConfigListRequest);
        super.onRelease();
    }
}
