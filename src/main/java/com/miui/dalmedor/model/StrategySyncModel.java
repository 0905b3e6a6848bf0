/*
 * Refreshes the card-selection settings in the background. It syncs the cloud-control strategy and
 * then the server config on the io scheduler, and runs the caller's callback on the main thread
 * whether the sync succeeds or fails. Only the latest sync reports, because each call and release
 * unsubscribe the previous one.
 */
package com.miui.dalmedor.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.miui.dalmedor.util.Logger;

import app.card.select.SelectCardConfigManager;

import java.util.concurrent.Callable;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class StrategySyncModel extends ModelBase {
    private Subscription subscription;

    /**
     * The strategy sync runs first. If it throws, the config sync is skipped and the error goes to
     * onError. The method returns null so it can serve as a Callable<Void>.
     */
    private Void syncStrategy() throws Exception {
        Context context = getContext();
        SelectCardConfigManager.getInstance().syncCloudControlStrategy(context);
        SelectCardConfigManager.getInstance().syncConfigFromServer(context);
        return null;
    }

    public void syncCloudControl(@NonNull final Runnable callback) {
        // An unsubscribed earlier sync never runs its callback.
        if (this.subscription != null) {
            this.subscription.unsubscribe();
        }
        this.subscription = Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                return StrategySyncModel.this.syncStrategy();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(Void aVoid) {
                // The callback runs once per completed sync, from either onNext or onError.
                callback.run();
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.error("SelectCardModel", "syncCloudControlStrategy failed", throwable);
                // Failure still runs the callback, so the caller goes on with whatever config is
                // already present.
                callback.run();
            }
        });
    }

    @Override
    public void release() {
        // Stops a pending sync before base release, so its callback no longer runs.
        if (this.subscription != null) {
            this.subscription.unsubscribe();
        }
        super.release();
    }
}
