package com.miui.dalmedor.model;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;

import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.tsmclient.common.mvp.IModel;
import com.miui.tsmclient.model.ServiceResult;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.tsm.operation.BaseCardHandler;
import mvp.BaseModel;

/**
 * Builds the card cache: reads the cards of every card group from the secure element and the
 * server into CardInfoManager. Groups whose card kind has no handler in the program, or whose
 * handler does not read cards, are skipped; the first group that fails ends the build with its
 * code. Code 2 means no network, 10 that NFC is off.
 *
 * buildCache and loadCache run in the background and call back on the main thread; loadCache
 * does nothing but call back when the cache is built already. fetchCardCache builds on the
 * calling thread.
 */
public class CacheModel extends BaseModel implements IModel {
    public static final int ERROR_NETWORK = 2;
    public static final int ERROR_NFC = 10;

    private static final String PREF_NAME = "card_cache";
    private static final String KEY_NO_CARD = "no_card";

    public interface CacheListener {
        void onLoadSuccess();

        void onLoadFailed(int errorCode, String message);
    }

    public interface CacheLoadCallback {
        void onSuccess();

        void onFailed(int errorCode, String message);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService mExecutor;

    private Context context() {
        Context context = getContext();
        return context != null ? context : com.miui.dalmedor.util.AppEnvironment.getContext();
    }

    private synchronized ExecutorService executor() {
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadExecutor();
        }
        return mExecutor;
    }

    public boolean isCacheReady() {
        return CardInfoManager.getInstance(context()).isSanity(this);
    }

    /**
     * Builds the cache on this thread. On success data[0] tells whether any card is cached.
     */
    public ServiceResult fetchCardCache() {
        Context context = context();
        if (!NetworkUtils.isNetworkConnected(context)) {
            return new ServiceResult(ERROR_NETWORK);
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null || !adapter.isEnabled()) {
            return new ServiceResult(ERROR_NFC, context.getString(com.miui.dalmedor.R.string.error_nfc_message));
        }
        CardInfoManager manager = CardInfoManager.getInstance(context);
        for (CardGroupType type : CardGroupType.values()) {
            ServiceResult result = manager.updateCards(type);
            if (result != null && !result.isSuccess() && result.code != CardInfoManager.ERROR_NO_PROCESSOR
                    && result.code != BaseCardHandler.ERROR_NOT_SUPPORTED) {
                Logger.w("CacheModel: reading " + type + " failed, code " + result.code);
                return new ServiceResult(result.code, result.message);
            }
        }
        // Storing (even nothing) marks the cache as built; the phone then counts its cards as cached.
        manager.put(new ArrayList<>());
        PreferenceUtils.putBoolean(context, PreferenceUtils.KEY_CACHE_FIRST, true);
        boolean hasCard = manager.hasCard();
        setNoCard(!hasCard);
        return new ServiceResult(0, Boolean.valueOf(hasCard));
    }

    public void buildCache(final CacheListener listener) {
        executor().execute(() -> {
            ServiceResult result = fetchCardCache();
            mMainHandler.post(() -> {
                if (listener == null) {
                    return;
                }
                if (result.isSuccess()) {
                    listener.onLoadSuccess();
                } else {
                    listener.onLoadFailed(result.code, result.message);
                }
            });
        });
    }

    public void loadCache(final CacheLoadCallback callback) {
        if (isCacheReady()) {
            if (callback != null) {
                mMainHandler.post(callback::onSuccess);
            }
            return;
        }
        buildCache(new CacheListener() {
            @Override
            public void onLoadSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onLoadFailed(int errorCode, String message) {
                if (callback != null) {
                    callback.onFailed(errorCode, message);
                }
            }
        });
    }

    /** Remembers that the last build found no card. */
    public void setNoCard(boolean noCard) {
        context().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_NO_CARD, noCard).apply();
    }

    /** The cards on this phone's secure element. */
    public int getSeCardCount() {
        return CardInfoManager.getInstance(context()).getIssuedCardCount();
    }

    /** Every cached card, on this phone or not. */
    public int getCardCount() {
        return CardInfoManager.getInstance(context()).getAll(null).size();
    }

    @Override
    protected void onRelease() {
        synchronized (this) {
            if (mExecutor != null) {
                mExecutor.shutdownNow();
                mExecutor = null;
            }
        }
    }
}
