/*
 * Downloads card configurations from the server, at most once per 12 hours unless the caller
 * forces it. fetchConfigWithForce sends an action intent to this IntentService, whose worker
 * thread handles intents one at a time in onHandleIntent. Each run needs a network and checks the
 * last fetch time stored in preferences. It then downloads the NFC configs, then the bank card and
 * Mifare entrance processor configs, and finally stores the new fetch time.
 */
package com.miui.dalmedor.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.miui.dalmedor.entity.NfcConfigsResponse;
import com.miui.dalmedor.model.CardProcessorRegistry;
import com.miui.dalmedor.util.IntentSendUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NotificationHelper;
import com.miui.dalmedor.util.PreferenceUtils;

public class FetchConfigService
        extends IntentService {
    public FetchConfigService() {
        super("FetchConfigService");
    }

    public static void fetchConfig(Context context) {
        fetchConfigWithForce(context, false);
    }

    public static void fetchConfigWithForce(Context context, boolean force) {
        Intent intent = new Intent("com.miui.dalmedor.action.SWIPE_CARD_CONFIG");
        intent.putExtra("key_update_force", force);
        // Setting the package makes the implicit action intent resolve only within this app.
        intent.setPackage("com.miui.dalmedor");
        IntentSendUtils.startService(context, intent);
    }

    // At least 12 hours since the last fetch.
    private boolean isFetchIntervalElapsed(long now, long lastFetchTime) {
        // 43200000 ms is 12 hours. With a last fetch at 0 and now at 43199999 the result is false;
        // one millisecond later it is true.
        return now - lastFetchTime >= 43200000L;
    }

    private void fetchMifareAndBankcardConfigs() {
        CardProcessorRegistry.get("BANKCARD").download(this, null, null);
        CardProcessorRegistry.get("MIFARE_ENTRANCE").download(this, null, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Logger.debug("FetchConfigService onHandleIntent is called, but the intent is null");
            return;
        }
        if ("com.miui.dalmedor.action.SWIPE_CARD_CONFIG".equals(intent.getAction())) {
            if (!NetworkUtils.isNetworkConnected(this)) {
                Logger.debug("net is disconnect");
                return;
            }
            if (!intent.getBooleanExtra("key_update_force", false)) {
                long l = System.currentTimeMillis();
                // The stored time defaults to 0, so the first run with no record always passes the
                // check.
                if (!isFetchIntervalElapsed(l, PreferenceUtils.getLong(this, "key_fetch_swipe_card_config_time", 0L))) {
                    Logger.debug("fetch config do not meet the time condition");
                    return;
                }
            }
            NfcConfigsResponse.NfcConfigs.fetchNfcConfigFromServer(this);
            fetchMifareAndBankcardConfigs();
            // The time is stored only after the downloads are started, so runs skipped for no
            // network or a recent fetch leave it unchanged.
            PreferenceUtils.putLong(this, "key_fetch_swipe_card_config_time", System.currentTimeMillis());
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        if (IntentSendUtils.isForegroundRequired(intent)) {
            startForeground(1001, NotificationHelper.buildForegroundNotification(getApplicationContext()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTimeout(int startId) {
        // Stops the service when the system reports that its foreground time limit has run out.
        stopSelf();
    }
}
