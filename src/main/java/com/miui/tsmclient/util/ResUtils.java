package com.miui.tsmclient.util;

import android.content.Context;

public class ResUtils {

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }
}
