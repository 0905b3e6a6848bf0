// Stand-in for the UnionPay payment SDK (com.unionpay): the payment app is never there, so nothing is paid.
package com.unionpay;

import android.app.Activity;
import android.util.Log;

public class UPPayAssistEx {
    /** The payment app that would take the order is not installed. */
    public static final int PLUGIN_NOT_FOUND = -1;

    public static int startSEPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode, String seType) {
        Log.w("UPPayAssistEx", "no payment app: order not paid");
        return PLUGIN_NOT_FOUND;
    }
}
