/*
 * Handles one action on the worker thread: it shows the double-press power key guide. It asks the
 * guide fragment for dialog arguments. Only when those arguments flag the guide as needed does it
 * add the caller's card info, launch the guide activity in a new task and mark the double-press
 * power setting as enabled.
 */
package com.miui.tsmclient.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ui.settings.DoublePressPowerGuideActivity;
import com.miui.dalmedor.ui.settings.DoublePressPowerGuideFragment;
import com.miui.dalmedor.util.IntentSendUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NotificationHelper;

public class PublicTsmFeatureService extends IntentService {
    public PublicTsmFeatureService() {
        super("PublicTsmFeatureService");
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // The service goes to the foreground before queuing only when IntentSendUtils reports that
        // this intent needs it.
        if (IntentSendUtils.needsForeground(intent)) {
            startForeground(1001, NotificationHelper.buildForegroundNotification(getApplicationContext()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Logger.debug("PublicTsmFeatureService onHandleIntent is called, but the intent is null");
            return;
        }
        String action = intent.getAction();
        Logger.debug("PublicTsmFeatureService onHandleIntent, action: " + action);
        if (TextUtils.equals("com.miui.dalmedor.action.SET_DOUBLE_PRESS_POWER", action)) {
            Bundle bundle = DoublePressPowerGuideFragment.buildDialogArguments(getApplicationContext());
            // If the bundle is null or its flag is false, no activity starts and the setting stays
            // unchanged.
            if (bundle != null && bundle.getBoolean("show_double_press_power_guide", false)) {
                bundle.putParcelable("card_info",
                        intent.getExtras() == null ? null : (CardInfo) intent.getExtras().getParcelable("card_info"));
                Intent activityIntent = new Intent(this, DoublePressPowerGuideActivity.class);
                activityIntent.putExtras(bundle);
                // NEW_TASK is required because the activity is started from a Service context, not
                // from an Activity.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(activityIntent);
                // The setting is written only after the guide has been launched.
                DoublePressPowerGuideFragment.setDoublePressPowerKey(getApplicationContext(), true);
            }
        }
    }
}
