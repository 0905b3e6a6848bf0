/*
 * Handles the CTA broadcast by marking privacy consent done with a timestamp, queuing its upload
 * and dropping the cached CTA key. It then forwards a CTA broadcast to the nextpay package. It
 * writes the same two preference keys as the privacy step in AccountsPostChangedReceiver.
 */
package com.miui.tsmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.worker.UploadPrivacyStatusWorker;

public class CTABroadcastReceiver extends BroadcastReceiver {
    private static final String ACTION_CTA = "com.mipay.action.CTA";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.equals(ACTION_CTA, action)) {
            Logger.info("cta action " + action);
            PreferenceUtils.putBoolean(context, "key_privacy_status_done", true);
            PreferenceUtils.putLong(context, "key_privacy_status", System.currentTimeMillis());
            UploadPrivacyStatusWorker.enqueuePrivacyStatusUpload(context);
            PreferenceUtils.removeCache(context, "key_cta_cached");
            // 向 nextpay 转发 cta 广播
            Intent outIntent = new Intent();
            outIntent.setAction("com.miui.nextpay.action.CTA");
            outIntent.setPackage("com.miui.nextpay");
            // The permission argument limits delivery to receivers that hold it.
            context.sendBroadcast(outIntent, "com.miui.tsmclient.permission.TSM_GROUP");
        }
    }
}
