/*
 * Relays NFC adapter state-change broadcasts, with their original intent, to
 * NfcStateService.broadcastNfcState. Any other action is only logged.
 */
package com.miui.tsmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.miui.tsmclient.service.NfcStateService;
import com.miui.dalmedor.util.Logger;

public class NfcStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.info(" NfcStateReceiver onReceive called, action:" + intent.getAction());
        if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(intent.getAction())) {
            NfcStateService.broadcastNfcState(context, intent);
        }
    }
}
