/*
 * On the provisioning-completed broadcast, logs whether the device is provisioned. If the
 * double-press power key is unset, it turns that key on through DoublePressPowerGuideFragment; an
 * already set value is left alone.
 */
package com.miui.tsmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miui.dalmedor.ui.settings.DoublePressPowerGuideFragment;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.Logger;

public class ProvisionCompletedBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("receive a completed provision broadcast isProvisioned:" + AppUtils.isDeviceProvisioned(context));
        if (DoublePressPowerGuideFragment.isPowerKeyUnset(context)) {
            Logger.info("set double press power");
            DoublePressPowerGuideFragment.setDoublePressPowerKey(context, true);
        }
    }
}
