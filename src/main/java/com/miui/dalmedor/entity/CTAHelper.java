/*
 * Gates an action behind the privacy/CTA consent screen and reports the outcome through
 * CTAListener. check either confirms at once or launches the consent activity with request code
 * 100. The host must pass its result to onActivityResult, which stores the consent time and
 * notifies listeners. isCTAChecking stops a second launch while one is pending; the host keeps it
 * across recreation by calling onSaveInstanceState and passing that bundle back as the
 * constructor's extra.
 */
package com.miui.dalmedor.entity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;

import java.lang.ref.WeakReference;

public class CTAHelper {
    private static final String KEY_IS_CTA_CHECKING = "is_cta_checking";
    public static final String ACTION_CTA_CONFIRMED = "com.xiaomi.dalmedor.action.CTA_CONFIRMED";
    /**
     * Consent older than this many milliseconds (86,400,000) is asked for again.
     */
    private static final long CTA_TIME_INTERVAL = 24 * 60 * 60 * 1000; //24小时

    /**
     * Held weakly so the helper does not keep an Activity alive; every entry point returns early
     * once it is cleared.
     */
    private WeakReference<Context> mContextRef;
    private CTAListener mCTAListener;
    private boolean isCTAChecking;
    private boolean isCheckCTAError;
    private Bundle mExtra;

    public CTAHelper(Context context, CTAListener listener) {
        this(context, listener, null);
    }

    /**
     * The extra bundle both restores the pending-check flag and is forwarded as intent extras to
     * the consent activity.
     */
    public CTAHelper(Context context, CTAListener listener, Bundle extra) {
        mContextRef = new WeakReference<>(context);
        mCTAListener = listener;
        mExtra = extra;
        if (extra != null) {
            isCTAChecking = extra.getBoolean(KEY_IS_CTA_CHECKING);
        }
    }

    /**
     * The flag is set before the launch so that repeated check calls return early. If no consent
     * activity resolves, the flow is treated as confirmed, and isCheckCTAError makes
     * onActivityResult return without acting.
     */
    private void checkCTA(Context c) {
        isCTAChecking = true;
        try {
            Intent intent = new Intent();
            intent.setPackage("com.miui.dalmedor");
            intent.setAction("com.miui.dalmedor.action.CTA");
            if (mExtra != null) {
                intent.putExtras(mExtra);
            }
            if (c instanceof Activity) {
                ((Activity) c).startActivityForResult(intent, 100);
            }
        } catch (ActivityNotFoundException e) {
            Logger.warn("activity not found: " + e.getMessage());
            // 找不到cta时直接回调确认
            isCheckCTAError = true;
            isCTAChecking = false;
            mCTAListener.onCTAConfirmed();
        }
    }

    /**
     * A missing timestamp defaults to 0, so a never-confirmed user always needs the screen. For
     * example, consent given 25 hours ago is 90,000,000 ms old, which is more than 86,400,000, so
     * the screen is shown again.
     */
    private boolean isNeedUpdate(Context c){
        long privacyStatus = PreferenceUtils.getLong(c, "key_privacy_status", 0);

        return (System.currentTimeMillis() - privacyStatus) > CTA_TIME_INTERVAL;
    }

    /**
     * Local broadcast only, so receivers inside this process hear about the confirmation.
     */
    private void notifyCTAConfirmed(Context c) {
        Intent intent = new Intent(ACTION_CTA_CONFIRMED);
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
    }

    public void check() {
        Context context = mContextRef.get();
        if (context == null) return;
        if (isCTAChecking) {
            return;
        }
        //不需要弹隐私授权框，直接返回 onCTAConfirmed
        if (PreferenceUtils.isPrivacyConfirmed(context) && mExtra != null && mExtra.getBoolean("isIgnoreToUpdate")) {
            mCTAListener.onCTAConfirmed();
            return;
        }
        if (isNeedUpdate(context)) {
            checkCTA(context);
        } else {
            mCTAListener.onCTAConfirmed();
        }
    }

    /**
     * Returns false for other request codes, so the host can pass the result on. RESULT_OK records
     * consent, clears any cached CTA entry, calls onCTAConfirmed and broadcasts the confirmation.
     * RESULT_CANCELED is only logged and calls no listener method, while any other code calls
     * onCTACanceled.
     */
    public boolean onActivityResult(int requestCode, int resultCode) {
        if (requestCode != 100) {
            return false;
        }
        isCTAChecking = false;
        if (isCheckCTAError) return true;
        Context c = mContextRef.get();
        if (c == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            PreferenceUtils.putBoolean(c, "key_privacy_status_done", true);
            PreferenceUtils.putLong(c, "key_privacy_status", System.currentTimeMillis());
            if (PreferenceUtils.contains(c, "key_cta_cached")) {
                PreferenceUtils.remove(c, "key_cta_cached");
            }
            mCTAListener.onCTAConfirmed();
            notifyCTAConfirmed(c);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Logger.debug("cta activity result is canceled");
        } else {
            mCTAListener.onCTACanceled();
        }
        return true;
    }

    public void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean(KEY_IS_CTA_CHECKING, isCTAChecking);
    }

    public interface CTAListener {
        void onCTAConfirmed();

        void onCTACanceled();
    }
}
