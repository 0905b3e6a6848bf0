/*
 * Queries the payment tools list, describing the device by model, default locale and a
 * caller-supplied extra string.
 */
package com.miui.tsmclient.net.request;

import com.google.gson.reflect.TypeToken;
import com.miui.tsmclient.common.net.request.SecureRequest;
import com.miui.dalmedor.entity.PaymentToolsResponseInfo;
import com.miui.dalmedor.util.DeviceUtils;

import java.util.Locale;

public class PaymentToolsSyncRequest extends SecureRequest<PaymentToolsResponseInfo>{

    public PaymentToolsSyncRequest(String extra) {
        // Passes a Gson TypeToken rather than a Class to name the response type.
        super(1, "api/%s/paymentTool/query/paymentTools", TypeToken.get(PaymentToolsResponseInfo.class));
        // Language is Locale.toString, such as "zh_CN", read once here so later locale changes do
        // not alter this request.
        addParams("deviceModel", DeviceUtils.getDeviceModel(null)).addParams("lang",
                Locale.getDefault().toString()).addParams("extra", extra);
    }
}
