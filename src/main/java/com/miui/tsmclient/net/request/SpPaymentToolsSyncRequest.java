/*
 * Same shape as the payment tools sync request but aimed at the spPaymentTools endpoint, sending
 * device model, default locale and the caller's extra string.
 */
package com.miui.tsmclient.net.request;

import com.google.gson.reflect.TypeToken;
import com.miui.tsmclient.common.net.request.SecureRequest;
import com.miui.dalmedor.entity.PaymentToolsResponseInfo;
import com.miui.dalmedor.util.DeviceUtils;

import java.util.Locale;

public class SpPaymentToolsSyncRequest extends SecureRequest<PaymentToolsResponseInfo>{

    public SpPaymentToolsSyncRequest(String extra) {
        // A TypeToken names the response type in place of a Class.
        super(1, "api/%s/paymentTool/query/spPaymentTools", TypeToken.get(PaymentToolsResponseInfo.class));
        addParams("deviceModel", DeviceUtils.getDeviceModel(null)).addParams("lang",
                Locale.getDefault().toString()).addParams("extra", extra);
    }
}
