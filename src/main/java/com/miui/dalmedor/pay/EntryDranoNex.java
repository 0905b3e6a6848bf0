/*
 * Delegates payment to an EntryData parsed from a string given at construction. EntryData decides
 * support and launches the payment with request code 500, and the result Bundle's int code is
 * returned as is.
 */
package com.miui.dalmedor.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.EntryData;

public class EntryDranoNex implements IDranoNex {
    private static final int REQUEST_CODE = 500;
    private static final String KEY_RESULT_CODE = "key_result";
    private static final String KEY_RESULT_MSG = "key_result_msg";

    private EntryData mEntryData = new EntryData();

    /**
     * An empty or null string skips parsing and leaves a default EntryData.
     */
    public EntryDranoNex(String entryDataStr) {
        if (!TextUtils.isEmpty(entryDataStr)) {
            mEntryData.parseEntryData(entryDataStr);
        }
    }

    @Override
    public int getPayRequestCode() {
        return REQUEST_CODE;
    }

    @Override
    public boolean isSupport(Context context) {
        return mEntryData.isSupport(context);
    }

    @Override
    public int parsePayResult(Context context, CardInfo cardInfo, Bundle data) {
        if (data != null) {
            // Returns the stored code unchanged, or -1 if the key is absent; a null Bundle gives
            // -2.
            return data.getInt(KEY_RESULT_CODE, -1);
        }
        return -2;
    }

    @Override
    public int pay(Activity activity, String paymentExtraData, Bundle parameters) {
        return mEntryData.enterEntry(activity, paymentExtraData, REQUEST_CODE) ? 0 : -2;
    }
}
