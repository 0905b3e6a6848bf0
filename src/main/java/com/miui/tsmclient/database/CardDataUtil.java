package com.miui.tsmclient.database;

import android.content.Context;

import com.miui.dalmedor.database.DatabaseConstants;
import com.miui.dalmedor.util.LogUtils;

/** The cached transit card data of the app's provider. */
public class CardDataUtil {

    private CardDataUtil() {
    }

    /** Drops every cached transit card row; the cache is filled again from the server. */
    public static int deleteAllCards(Context context) {
        int count = context.getContentResolver().delete(DatabaseConstants.CONTENT_URI_TRANS_CARD_INFO, null, null);
        LogUtils.i("deleted " + count + " cached cards");
        return count;
    }
}
