/*
 * Loads bulletins through a network request on a background thread and tracks which bulletins have
 * been read through a content provider table. loadBulletins runs fetchBulletinList on the io
 * scheduler and can drop entries that isBulletinRead finds in that table. It delivers the
 * remaining entries on the main thread. saveBulletinRead and saveBulletinReadAsync add rows to the
 * same table. Each load's subscription joins a CompositeSubscription that init creates and release
 * unsubscribes.
 */
package com.miui.dalmedor.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.ExceptionUtils;
import com.miui.dalmedor.util.LogUtil;

import com.miui.dalmedor.database.DatabaseConstants;
import callback.BulletinCallback;

import network.RequestManager;
import callback.LoggingObserver;
import tsm.request.BulletinListRequest;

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

/**
 * Bulletin loads are tracked in subscriptions for release. Read state is kept as rows keyed by
 * bulletin_id behind DatabaseConstants.CONTENT_URI_NO_PROMPT_BULLETIN.
 */
public class BulletinModel extends ModelBase{
    /**
     * Once a CompositeSubscription is unsubscribed, RxJava unsubscribes anything added to it
     * later, so a load started after release is cancelled at once.
     */
    private CompositeSubscription subscriptions;

    public static BulletinModel create(Context context) {
        // The model is attached with a null second argument; subscriptions is set in init rather
        // than here.
        BulletinModel model = new BulletinModel();
        model.attach(context, null);
        return model;
    }

    @Override
    protected void init() {
        subscriptions = new CompositeSubscription();
    }

    /**
     * Runs synchronously on the calling thread. Anything thrown by execute or getResult is logged
     * and swallowed, and the method returns null; only the CPLC lookup and request construction
     * can throw out of it.
     */
    public BulletinResponseInfo fetchBulletinList(final String loc, final CardInfo cardInfo, Map<String, String> tags) throws IOException, InterruptedException {
        // Without a card, the CPLC is taken from a dummy card
        final String cplc = (cardInfo != null) ? cardInfo.getTerminal().getCPLC() : new CardInfo("DUMMY").getTerminal().getCPLC();

        BulletinListRequest request = new BulletinListRequest(loc, cardInfo, cplc, tags);
        BulletinResponseInfo bulletinResponseInfo = null;
        try {
            bulletinResponseInfo = RequestManager.getInstance(getContext())
                    .execute(request)
                    .getResult();
        } catch (Exception e) {
            LogUtil.e("BulletinListSyncRequest Exception occurred", e);
        }

        return bulletinResponseInfo;
    }

    public void loadBulletins(final String loc, final CardInfo cardInfo, final Map<String, String> tags, final boolean ignoreRead, final BulletinCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("listener can't be null");
        }

        // fromCallable defers the fetch until subscribe, which runs it on the io scheduler, and
        // the list is observed on the main thread, so the callback always runs there.
        Subscription subscription = Observable.fromCallable(new Callable<List<BulletinResponseInfo.BulletinInfo>>() {
            @Override
            public List<BulletinResponseInfo.BulletinInfo> call() throws Exception {
                BulletinResponseInfo bulletinRespInfo = fetchBulletinList(loc, cardInfo, tags);
                // A failed fetch becomes null, and onNext drops it, so the callback hears nothing
                // about a failure.
                if (null == bulletinRespInfo) {
                    return null;
                }

                List<BulletinResponseInfo.BulletinInfo> bulletinInfos = new ArrayList<>();
                // A response without a bulletin list still counts as success and delivers an empty
                // list.
                if (bulletinRespInfo.getBulletinList() == null) {
                    return bulletinInfos;
                }
                for (BulletinResponseInfo.BulletinInfo bulletinInfo : bulletinRespInfo.getBulletinList()) {
                    if (null == bulletinInfo) {
                        continue;
                    }

                    // With ignoreRead true and a list [A, null, B] where A has a row in the read
                    // table, the result is [B]; with ignoreRead false it is [A, B]. Each id costs
                    // one provider query on the io thread.
                    if (ignoreRead && isBulletinRead(bulletinInfo.getId())) {
                        continue;
                    }

                    bulletinInfos.add(bulletinInfo);
                }

                return bulletinInfos;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<List<BulletinResponseInfo.BulletinInfo>>() {
                    @Override
                    public void onNext(List<BulletinResponseInfo.BulletinInfo> bulletinInfos) {
                        if (null == bulletinInfos) {
                            return;
                        }

                        // Success is always reported with code 0.
                        callback.onSuccess(0, bulletinInfos);
                    }
                });

        subscriptions.add(subscription);
    }

    /**
     * Returns true when at least one row matches the id. An empty or null id or a null cursor
     * gives false, and the cursor is closed quietly whether or not a row was found.
     */
    public boolean isBulletinRead(final String bulletinId) {
        if (TextUtils.isEmpty(bulletinId)) {
            return false;
        }

        boolean res = false;

        Cursor cursor = getContext().getContentResolver().query(DatabaseConstants.CONTENT_URI_NO_PROMPT_BULLETIN, null, "bulletin_id=?", new String[]{bulletinId}, null);
        if (null != cursor && cursor.moveToNext()) {
            res = true;
        }
        ExceptionUtils.closeQuietly(cursor);

        return res;
    }

    /**
     * Inserts one row on the calling thread without first checking whether the id is already
     * stored; empty or null ids are ignored.
     */
    public void saveBulletinRead(final String bulletinId) {
        if (TextUtils.isEmpty(bulletinId)) {
            return;
        }

        ContentValues contentValues = new ContentValues(1);
        contentValues.put("bulletin_id", bulletinId);
        getContext().getContentResolver().insert(DatabaseConstants.CONTENT_URI_NO_PROMPT_BULLETIN, contentValues);
    }

    /**
     * Runs saveBulletinRead on the io scheduler. Its subscription is not added to subscriptions,
     * so release does not cancel it.
     */
    public void saveBulletinReadAsync(String bulletinId) {
        if (TextUtils.isEmpty(bulletinId)) {
            return;
        }

        Observable obser = Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                saveBulletinRead(bulletinId);
                return null;
            }
        });

        obser.subscribeOn(Schedulers.io())
                .subscribe(new LoggingObserver<>());
    }

    @Override
    public void release() {
        // The check covers the case where init has not yet assigned the set.
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
    }
}
