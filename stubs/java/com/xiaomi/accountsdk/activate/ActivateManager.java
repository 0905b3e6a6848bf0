// Stand-in for the maker's account SDK (com.xiaomi.accountsdk): SIM activation info of the device account.
package com.xiaomi.accountsdk.activate;

import android.content.Context;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

/**
 * Reports a slot as activated with the line number the phone holds for the SIM in that slot
 * (key activate_phone); a slot without a SIM or without a readable number gives an empty Bundle.
 */
public class ActivateManager {
    public static final String KEY_ACTIVATE_PHONE = "activate_phone";

    private final Context mContext;

    private ActivateManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static ActivateManager get(Context context) {
        return new ActivateManager(context);
    }

    public ActivateManagerFuture getActivateInfo(int slotId) {
        Bundle info = new Bundle();
        String number = lineNumber(slotId);
        if (!TextUtils.isEmpty(number)) {
            info.putString(KEY_ACTIVATE_PHONE, number);
        }
        return new ActivateManagerFuture(info);
    }

    private String lineNumber(int slotId) {
        try {
            SubscriptionManager manager = mContext.getSystemService(SubscriptionManager.class);
            SubscriptionInfo sim = manager == null ? null : manager.getActiveSubscriptionInfoForSimSlotIndex(slotId);
            return sim == null ? null : sim.getNumber();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static class ActivateManagerFuture {
        private final Bundle mResult;
        private volatile boolean mCancelled;

        ActivateManagerFuture(Bundle result) {
            mResult = result;
        }

        public Bundle getResult(long timeout, TimeUnit unit) {
            if (mCancelled) {
                throw new CancellationException();
            }
            return mResult;
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            mCancelled = true;
            return true;
        }
    }
}
