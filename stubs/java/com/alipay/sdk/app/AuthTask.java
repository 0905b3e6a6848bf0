// Stand-in for the Alipay SDK (com.alipay.sdk): there is no Alipay here, so every authorisation comes back cancelled.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.Map;

public class AuthTask {
    public AuthTask(Activity activity) {
    }

    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        return PayTask.cancelled("authorisation cancelled");
    }
}
