package com.miui.dalmedor.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.util.Constants;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the cards of one card's type again (secure element and server) off the main thread and
 * broadcasts the fresh list of that type as "card_list" with ACTION_UPDATE_CARD_LIST, to this
 * app's receivers holding the group permission. The service stops once no update is pending.
 */
public class UpdateCardsService extends Service {
    private static final String EXTRA_CARD_INFO = "card_info";
    private static final String GROUP_PERMISSION = "com.miui.dalmedor.permission.TSM_GROUP";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private int pending;
    private int lastStartId;

    /** Asks for the cards of the card's type to be read again; a null card does nothing. */
    public static void updateCards(Context context, CardInfo cardInfo) {
        if (context == null || cardInfo == null) {
            return;
        }
        Intent intent = new Intent(context, UpdateCardsService.class);
        intent.putExtra(EXTRA_CARD_INFO, cardInfo);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CardInfo cardInfo = intent == null ? null : intent.getParcelableExtra(EXTRA_CARD_INFO);
        synchronized (this) {
            lastStartId = startId;
            if (cardInfo != null) {
                pending++;
            }
        }
        if (cardInfo == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        executor.execute(() -> {
            try {
                update(cardInfo);
            } finally {
                synchronized (UpdateCardsService.this) {
                    pending--;
                }
                stopIfIdle();
            }
        });
        return START_NOT_STICKY;
    }

    private void update(CardInfo cardInfo) {
        CardInfoManager manager = CardInfoManager.getInstance(this);
        ServiceResult result = manager.updateCards(cardInfo);
        if (result == null || !result.isSuccess()) {
            Logger.w("UpdateCardsService: update of " + cardInfo.mCardType + " failed: "
                    + (result == null ? "no result" : result.code + " " + result.message));
            return;
        }
        ArrayList<CardInfo> cards = new ArrayList<>();
        for (CardInfo card : manager.getLocalCards()) {
            if (TextUtils.equals(card.mCardType, cardInfo.mCardType)) {
                cards.add(card);
            }
        }
        Intent broadcast = new Intent(Constants.ACTION_UPDATE_CARD_LIST);
        broadcast.setPackage(getPackageName());
        broadcast.putParcelableArrayListExtra("card_list", cards);
        sendBroadcast(broadcast, GROUP_PERMISSION);
    }

    private void stopIfIdle() {
        int startId;
        synchronized (this) {
            if (pending > 0) {
                return;
            }
            startId = lastStartId;
        }
        stopSelf(startId);
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
