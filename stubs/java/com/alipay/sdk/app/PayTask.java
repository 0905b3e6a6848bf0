// Stand-in for the Alipay SDK (com.alipay.sdk): there is no Alipay here, so every payment comes back cancelled, unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Alipay's status for a payment the user left without paying. */
    static final String STATUS_CANCELLED = "6001";

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        return cancelled("payment cancelled");
    }

    static Map<String, String> cancelled(String memo) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", STATUS_CANCELLED);
        result.put("result", "");
        result.put("memo", memo);
        return result;
    }
}
