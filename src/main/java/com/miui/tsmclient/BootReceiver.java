package com.miui.tsmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miui.dalmedor.util.IntentSendUtils;
import com.miui.dalmedor.util.Logger;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored.
        if (intent == null)
            return;
        Logger.debug("boot broadcast action: " + intent.getAction());
        // Only boot completion is handled: it hands the quick-swiping reset action to the service
        // of this package that handles it. Other actions are only logged.
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent intent1 = new Intent();
            intent1.setPackage("com.miui.dalmedor");
            intent1.setAction("com.miui.dalmedor.action.Quick_Swiping_Card_Reset");
            IntentSendUtils.startService(context, intent1);
        }
    }
}
