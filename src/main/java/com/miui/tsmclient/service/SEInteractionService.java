package com.miui.tsmclient.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.model.CardProcessorRegistry;
import com.miui.dalmedor.service.SeInteractionService;
import com.miui.dalmedor.service.ServiceCallback;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.model.ServiceResult;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The app's SE interaction service (action com.miui.tsmclientsdk.action.SE_INTERACTION_SERVICE):
 * issues and deletes cards on the secure element through the card's handler, one SE transaction
 * at a time. A recharge outside the service takes the same turn with {@link #rechargeTransaction}
 * and gives it back with {@link #endSETransaction}.
 */
public class SEInteractionService extends Service {
    private static final String TAG = "SEInteractionService";
    /** How long a transaction waits for the one before it to end. */
    private static final long TRANSACTION_WAIT_SECONDS = 60;
    private static final Semaphore SE_TRANSACTION = new Semaphore(1, true);
    private static volatile Context appContext;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Keeps the application context for the SE work done outside the service.
     */
    public static void init(Context context, Bundle extras) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Takes the SE for the card's recharge; false when the SE stays busy too long.
     */
    public static boolean rechargeTransaction(CardInfo cardInfo) {
        Logger.i(TAG, "recharge transaction for " + (cardInfo == null ? null : cardInfo.mAid));
        return beginTransaction();
    }

    public static void endSETransaction() {
        if (SE_TRANSACTION.availablePermits() == 0) {
            SE_TRANSACTION.release();
        }
    }

    private static boolean beginTransaction() {
        try {
            return SE_TRANSACTION.tryAcquire(TRANSACTION_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init(this, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private final SeInteractionService.Stub binder = new SeInteractionService.Stub() {
        @Override
        public void issueCard(ServiceCallback callback, Map map) {
            executor.execute(() -> run(callback, map, true));
        }

        @Override
        public void deleteCard(ServiceCallback callback, Map map) {
            executor.execute(() -> run(callback, map, false));
        }
    };

    /**
     * Installs or deletes the card of the map ("key_card", with "key_data"), and answers with its
     * result code ("key_result_code"), message ("key_result_msg") and the card as it is now
     * ("key_card").
     */
    private void run(ServiceCallback callback, Map map, boolean issue) {
        Object card = map == null ? null : map.get("key_card");
        Object data = map == null ? null : map.get("key_data");
        try {
            if (!(card instanceof CardInfo)) {
                callback.onError(-1, "no card");
                return;
            }
            CardInfo cardInfo = (CardInfo) card;
            Bundle extras = data instanceof Bundle ? (Bundle) data : new Bundle();
            if (!beginTransaction()) {
                callback.onError(-2, "secure element busy");
                return;
            }
            ServiceResult result;
            try {
                result = issue
                        ? CardProcessorRegistry.getProcessor(cardInfo.mCardType).install(this, cardInfo, extras)
                        : CardProcessorRegistry.getProcessor(cardInfo.mCardType).delete(this, cardInfo, extras);
            } finally {
                endSETransaction();
            }
            Bundle reply = new Bundle();
            reply.putInt("key_result_code", result.code);
            reply.putString("key_result_msg", result.message);
            reply.putParcelable("key_card", cardInfo);
            callback.onResult(reply);
        } catch (RemoteException e) {
            Logger.warn(TAG, "caller is gone: " + e);
        } catch (RuntimeException e) {
            Logger.e(TAG, (issue ? "issueCard" : "deleteCard") + " failed", e);
            try {
                callback.onError(-1, e.getMessage());
            } catch (RemoteException ignored) {
                // caller is gone
            }
        }
    }
}
