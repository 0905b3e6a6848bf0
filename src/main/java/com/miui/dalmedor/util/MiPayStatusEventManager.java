/*
 * Keeps a single app-wide manager that triggers MiPayStatusEventWorker scheduling. register()
 * schedules once when the global setting "cupmobilepaystatus" is empty, then listens for card
 * changes. Removal or update of a bank card or QR bank card schedules again. Every request goes
 * through a handler that drops pending messages and posts a fresh one 100 ms later, so bursts
 * collapse into a single worker call.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.worker.MiPayStatusEventWorker;

import java.lang.ref.WeakReference;

public class MiPayStatusEventManager {
    private final Context appContext;
    private final Handler handler;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private volatile static MiPayStatusEventManager INSTANCE;

    private MiPayStatusEventManager(Context context) {
        appContext = context.getApplicationContext();
        // The no-argument Handler binds to the calling thread's Looper, so the first getInstance
        // call must run on a thread that has one. The handler holds the context exactly as passed,
        // not the application context.
        handler = new MiPayHandler(context);
    }

    /**
     * Only the context from the first call is used. Later calls ignore their argument.
     */
    public static MiPayStatusEventManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (MiPayStatusEventManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MiPayStatusEventManager(context);
                }
            }
        }
        return INSTANCE;
    }

    public void register() {
        String status = SettingsHelper.getGlobalString(appContext, "cupmobilepaystatus");
        if (TextUtils.isEmpty(status)) {
            scheduleStatusEvent();
        }
        Logger.info("MiPayStatusEventManager", "registerMiPayCardChangedListener");
        CardInfoManager.getInstance(appContext).registerOnCardChangedListener(cardChangedListener);
    }

    private CardInfoManager.OnCardChangedListener cardChangedListener = new CardInfoManager.OnCardChangedListener() {
        @Override
        public void onCardRemoved(CardInfo cardInfo) {
            Logger.info("MiPayStatusEventManager", "onCardRemoved cardInfo is bank card " + cardInfo.isBankCard() + " or is qr bank card " + cardInfo.isQrBankCard());
            // Other card kinds are logged but trigger no scheduling.
            if (cardInfo.isBankCard() || cardInfo.isQrBankCard()) {
                scheduleStatusEvent();
            }
        }

        @Override
        public void onCardUpdated(CardInfo cardInfo) {
            Logger.info("MiPayStatusEventManager", "onCardUpdated cardInfo is bank card " + cardInfo.isBankCard() + " or is qr bank card " + cardInfo.isQrBankCard());
            if (cardInfo.isBankCard() || cardInfo.isQrBankCard()) {
                scheduleStatusEvent();
            }
        }
    };

    public void scheduleStatusEvent() {
        // Clearing every pending message before posting debounces requests. For example, three
        // updates 30 ms apart lead to one worker call, 100 ms after the last update.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(MsgType.SCHEDULE_MI_PAY_STATUS_EVENT, 100);
    }

    /**
     * A static class with a WeakReference avoids a strong reference to the context. If the context
     * has been collected, the message is dropped.
     */
    private static class MiPayHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public MiPayHandler(Context context) {
            super();
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == MsgType.SCHEDULE_MI_PAY_STATUS_EVENT) {
                Context context = contextRef.get();
                if (context != null) {
                    MiPayStatusEventWorker.scheduleStatusWork(context);
                }
            }
        }
    }

    static class MsgType {
        static final int SCHEDULE_MI_PAY_STATUS_EVENT = 1;
    }
}
