/*
 * Wakes the daemon service only when at least one card is known. hasCard asks CardInfoManager on
 * an io thread; on the main thread a true answer starts the WAKE_UP_DAEMON intent aimed at the
 * com.miui.dalmedor package. The context is held weakly, and if it has been collected before
 * startDaemonService runs, nothing is done.
 */
package com.miui.dalmedor.model;

import android.content.Context;
import android.content.Intent;

import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.util.IntentSendUtils;
import com.miui.dalmedor.util.Logger;

import callback.LoggingObserver;

import java.lang.ref.WeakReference;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DaemonStarter extends ModelBase {
    /**
     * Weak so that this model does not keep the caller's context alive.
     */
    private final WeakReference<Context> contextRef2;

    public DaemonStarter(Context context) {
        contextRef2 = new WeakReference<Context>(context);
    }

    private static Boolean hasCard(Context context)
            throws Exception
    {
        CardInfoManager manager = CardInfoManager.getInstance(context);
        return manager.hasCard();
    }

    public void startDaemonService() {
        // The strong local keeps the context reachable until the asynchronous chain below has
        // finished with it.
        final Context context = contextRef2.get();
        if (context == null) {
            Logger.debug("startDaemonService context is null");
            return;
        }
        Observable.fromCallable(() -> hasCard(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean result) {
                        super.onNext(result);
                        Logger.debug("startDaemonService hasCard: " + result);
                        // A false answer starts nothing.
                        if (result) {
                            Intent intent = new Intent("com.miui.dalmedor.action.WAKE_UP_DAEMON");
                            // setPackage restricts delivery of the intent to that one package.
                            intent.setPackage("com.miui.dalmedor");
                            IntentSendUtils.startService(context, intent);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Exceptions from hasCard end here, and no service is started.
                        Logger.exception("startDaemonService fail ", e);
                    }
                });
    }

}
