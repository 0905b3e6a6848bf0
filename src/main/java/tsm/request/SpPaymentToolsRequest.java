/*
 * POST querying the sp payment tools for a card. It sends device model, default locale, card name
 * and str2 as "extra".
 */
package tsm.request;

import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.entity.PaymentToolsResponseInfo;
import com.miui.dalmedor.util.DeviceUtils;

import java.util.Locale;

import request.GsonRequest;

public class SpPaymentToolsRequest extends GsonRequest<PaymentToolsResponseInfo> {
    public SpPaymentToolsRequest(String str, String str2) {
        super("POST", "api/%s/paymentTool/query/spPaymentTools", TypeToken.get(PaymentToolsResponseInfo.class));
        // Each addParam returns the request, so the four calls chain in the same order as in
        // PaymentToolsRequest.
        addParam("deviceModel", DeviceUtils.getDeviceModel(null)).addParam("lang", Locale.getDefault().toString()).addParam("cardName", str).addParam("extra", str2);
    }
}
