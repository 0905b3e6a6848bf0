/*
 * Reacts to NFC adapter state changes, one intent at a time on the IntentService worker thread.
 * Each reported state is stored in preferences first. Only when the state is on does it go
 * further: it reads the secure element routing, may start the daemon to initialise cached cards,
 * reads the card's CPLC and, if cards were cached, fetches configuration. broadcastNfcState is the
 * static entry point that forwards a state-change intent's extras under the action that
 * onHandleIntent handles.
 */
package com.miui.tsmclient.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

import androidx.annotation.Nullable;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.service.FetchConfigService;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.IntentSendUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NotificationHelper;
import com.miui.dalmedor.util.PreferenceUtils;

import java.io.IOException;

import app.nfc2.NfcOperatorFactory;

public class NfcStateService extends IntentService {

    public NfcStateService() {
        super("NfcStateService");
    }

    /**
     * The CPLC is read only for its side effects and the value is discarded. I/O failures are just
     * logged, and an interruption restores the thread's interrupt flag.
     */
    private void fetchCplc() {
        try {
            CardInfo cardInfo = new CardInfo("DUMMY");
            cardInfo.getTerminal().getCPLC();
        } catch (IOException e) {
            Logger.warn(" get cplc occurs io exception");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Logger.warn(" get cplc occurs interrupted Exception");
        }
    }

    private void startDaemonService() {
        // Initialisation is pointless unless cards were cached before, so a missing preference,
        // which defaults to false, ends here.
        boolean cardsCached = PreferenceUtils.getBoolean(getApplicationContext(),
                "key_cards_cached", false);
        if (!cardsCached) {
            return;
        }
        Intent intent;
        // The daemon is not started while the activity answering the double-click action is
        // already in the foreground.
        if (IntentUtils.isActivityInForeground(this, new Intent("com.miui.intent.action.DOUBLE_CLICK"))) {
            Logger.info("NfcStateService", "payment activity is already in foreground");
            return;
        }
        intent = new Intent(getApplicationContext(), DaemonService.class);
        intent.setPackage("com.miui.dalmedor");
        intent.setAction("com.miui.dalmedor.action.INIT_SE_CARDS");
        // The request time travels with the intent to the daemon.
        intent.putExtra("extra_time", System.currentTimeMillis());
        IntentSendUtils.startService(getApplicationContext(), intent);
    }

    public static void broadcastNfcState(Context context, Intent intent) {
        if (context != null) {
            Intent i = new Intent("com.miui.action.NFC_ADAPTER_STATE_CHANGED");
            i.setPackage(context.getPackageName());
            // Copying all extras carries EXTRA_ADAPTER_STATE over, so onHandleIntent can read the
            // state from the forwarded intent.
            i.putExtras(intent.getExtras());
            IntentSendUtils.startService(context, i);
        }
    }

    private void handleNfcEnabled(Intent intent) {
        // Devices with no NFC adapter have no routing to query, so nothing else runs.
        if (NfcAdapter.getDefaultAdapter(getApplicationContext()) == null) {
            return;
        }
        int ret = NfcOperatorFactory.getOperation().getSeRouting();
        Logger.debug("NfcStateService ese route: " + ret);

        // Only a routing value of 1 starts the daemon; any other value skips it, but the CPLC read
        // and the config fetch still run.
        if (ret == 1) {
            startDaemonService();
        }
        fetchCplc();
        if (PreferenceUtils.getBoolean(getApplicationContext(), "key_cards_cached", false)) {
            FetchConfigService.fetchConfig(this);
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. The service is promoted to
        // foreground only when IntentSendUtils asks for it for this intent.
        if (IntentSendUtils.needsForeground(intent)) {
            startForeground(1001, NotificationHelper.buildForegroundNotification(getApplicationContext()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Logger.debug("NfcStateService onHandleIntent is called, but the intent is null");
            return;
        }

        String action = intent.getAction();
        Logger.debug("NfcStateService onHandleIntent action:" + action);

        if ("com.miui.action.NFC_ADAPTER_STATE_CHANGED".equals(action)) {
            // When the extra is missing it defaults to STATE_OFF, so such an intent is stored as
            // off and handled no further.
            int nfcState = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
            Logger.debug("NfcStateService nfcState: " + nfcState);

            // The state is saved before the on-check, so off and transitional states are recorded
            // too.
            PreferenceUtils.putInt(getApplicationContext(),
                    "system_key_nfc_state", nfcState);

            if (nfcState != NfcAdapter.STATE_ON) { //nfc not on, just return
                return;
            }

            handleNfcEnabled(intent);
        }
    }
}
