/*
 * Bulletin model that fetches the server's bulletin list over HTTP and records, through a content
 * provider, which bulletins should not be prompted again. getAllBulletin builds the request from a
 * card's CPLC. getBulletinListAsync runs that request on the io scheduler, drops null entries and,
 * when asked, no-prompt ones, then delivers the list on the main thread. mSubscriptions is only
 * created in onInit, so the async list call needs onInit to have run.
 */
package com.miui.tsmclient.model;

import mvp.BaseModel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.database.DatabaseConstants;
import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import tsm.request.BulletinListRequest;
import com.miui.dalmedor.util.IOUtils;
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

public class BulletinModel extends BaseModel {

    /**
     * Holds the list-fetch subscriptions, so unsubscribing it in release stops later callbacks to
     * listeners.
     */
    private CompositeSubscription mSubscriptions;

    @Override
    protected void onInit() {
        mSubscriptions = new CompositeSubscription();
    }

    @Override
    public void release() {
        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }
    }

    public static BulletinModel create(Context context) {
        BulletinModel model = new BulletinModel();
        model.init(context, null);
        return model;
    }

    public boolean isBulletinNoPrompt(String bulletinId) {
        // An empty or null id is never stored, so it is reported as promptable without a query.
        if (TextUtils.isEmpty(bulletinId)) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query
                    (DatabaseConstants.CONTENT_URI_NO_PROMPT_BULLETIN, null,
                            "bulletin_id=?", new String[]{bulletinId}, null);
            // A bulletin counts as no-prompt when at least one row matches its id, and the finally
            // block closes the cursor on every path.
            return cursor != null && cursor.moveToNext();
        } finally {
            IOUtils.closeQuietly(cursor);
        }
    }

    public void saveBulletinNoPrompt(String bulletinId) {
        if (TextUtils.isEmpty(bulletinId)) {
            return;
        }

        ContentValues contentValues = new ContentValues(1);
        contentValues.put("bulletin_id", bulletinId);
        getContext().getContentResolver().insert
                (DatabaseConstants.CONTENT_URI_NO_PROMPT_BULLETIN, contentValues);
    }

    public void saveBulletinNoPromptAsync(final String bulletinId) {
        if (TextUtils.isEmpty(bulletinId)) {
            return;
        }

        Observable.fromCallable(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Runs the insert on the io scheduler, with no result reported back to the caller.
                saveBulletinNoPrompt(bulletinId);
                return null;
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(new SimpleSubscriber<Void>());
    }

    public BulletinResponseInfo getAllBulletin(final String tag, final CardInfo defaultCard,
                                               final Map<String, String> params)
            throws IOException, InterruptedException {
        String defaultCplc = null;
        if (defaultCard != null) {
            // The CPLC comes from the default card's terminal, or from a placeholder card's
            // terminal when no default card is given.
            defaultCplc = defaultCard.getTerminal().getCPLC();
        } else {
            defaultCplc = new CardInfo("DUMMY").getTerminal().getCPLC();
        }
        BulletinListRequest request = new BulletinListRequest(tag,
                defaultCard, defaultCplc, params);
        BulletinResponseInfo result = null;
        try {
            // Any failure during execution, including a result of another type failing the cast,
            // is logged and turns into a null result instead of propagating.
            result = (BulletinResponseInfo) HttpClient.getInstance(getContext())
                    .execute(request).getResult();
        } catch (Exception e) {
            LogUtils.e("BulletinListSyncRequest Exception occurred", e);
        }
        return result;
    }

    public void getBulletinListAsync(final String tag, final CardInfo defaultCard,
                                     final Map<String, String> params, final boolean needFilter,
                                     final MiTsmCallback listener) {
        if (listener == null) {
            // The listener is required up front because results are only reported through it.
            throw new IllegalArgumentException("listener can't be null");
        }

        Subscription subscription = Observable.fromCallable(
                new Callable<List<BulletinResponseInfo.BulletinInfo>>() {
                    @Override
                    public List<BulletinResponseInfo.BulletinInfo> call() throws Exception {
                        BulletinResponseInfo response = getAllBulletin(tag, defaultCard, params);
                        // A failed request yields null, which the subscriber below ignores, so the
                        // listener gets no call; a response without a list yields an empty list.
                        if (response == null) {
                            return null;
                        }

                        List<BulletinResponseInfo.BulletinInfo> result =
                                new ArrayList<BulletinResponseInfo.BulletinInfo>();
                        if (response.getBulletinList() == null) {
                            return result;
                        }

                        for (BulletinResponseInfo.BulletinInfo info : response.getBulletinList()) {
                            if (info == null) {
                                continue;
                            }
                            // With needFilter set, each bulletin's id is queried in the no-prompt
                            // table on this io thread, one query per bulletin; for example, three
                            // bulletins with one marked no-prompt deliver two.
                            if (needFilter && isBulletinNoPrompt(info.getId())) {
                                continue;
                            }
                            result.add(info);
                        }
                        return result;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new SimpleSubscriber<List<BulletinResponseInfo.BulletinInfo>>() {
                            @Override
                            public void onNext(
                                    List<BulletinResponseInfo.BulletinInfo> iterator) {
                                if (iterator != null) {
                                    // Success is reported with code 0 on the main thread, since
                                    // observeOn moved delivery there.
                                    listener.onSuccess(0, iterator);
                                }
                            }
                        });
        // Tracked so release can unsubscribe and stop a pending result from reaching the listener.
        mSubscriptions.add(subscription);
    }
}
