package com.miui.tsmclient.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miui.dalmedor.model.CardOperations;
import com.miui.dalmedor.model.CardProcessorRegistry;
import com.miui.dalmedor.model.NfcPaymentModel;
import com.miui.dalmedor.model.PaymentModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callback.BulletinCallback;

/**
 * Runs the models' card work on one background thread and hands each result to its callback on
 * the main thread: success (code 0) to onSuccess with the result's data, anything else to onFailed
 * with its code and message.
 */
public final class ServiceManager2 {
    private static final ServiceManager2 INSTANCE = new ServiceManager2();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "card-service");
        t.setDaemon(true);
        return t;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, NfcPaymentModel> paymentModels = new ConcurrentHashMap<>();

    private ServiceManager2() {
    }

    public static ServiceManager2 getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable work) {
        executor.execute(work);
    }

    /** The handler that carries out the operations of this card type (null when it has none). */
    public CardOperations getCardHandler(Context context, String cardType) {
        return CardProcessorRegistry.getProcessor(cardType);
    }

    /** The payment model of this card type: its card operations plus payment over NFC. */
    public NfcPaymentModel getPaymentModel(Context context, String cardType) {
        return paymentModels.computeIfAbsent(cardType == null ? "" : cardType, PaymentModel::new);
    }

    /** A null result counts as a failure with code -1; a null callback gets nothing. */
    public void postResult(ServiceResult result, BulletinCallback callback) {
        if (callback == null) {
            return;
        }
        final ServiceResult r = result == null ? new ServiceResult() : result;
        final Object[] data = r.data == null ? new Object[0] : r.data;
        mainHandler.post(() -> {
            if (r.isSuccess()) {
                callback.onSuccess(r.code, data);
            } else {
                callback.onFailed(r.code, r.message, data);
            }
        });
    }
}
