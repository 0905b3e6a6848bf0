/*
 * POST querying the payment tools for a card. It sends the device model, the default locale as
 * lang, the card name, and tid under the "extra" key.
 */
package tsm.request;

import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.entity.PaymentToolsResponseInfo;
import com.miui.dalmedor.util.DeviceUtils;
import request.GsonRequest;

import java.util.Locale;

public class PaymentToolsRequest extends GsonRequest<PaymentToolsResponseInfo> {
    public PaymentToolsRequest(String cardName, String tid) {
        super("POST", "api/%s/paymentTool/query/paymentTools",
                TypeToken.get(PaymentToolsResponseInfo.class));

        addParam("deviceModel", DeviceUtils.getDeviceModel(null));
        // Locale.toString gives forms such as "en_US", so lang follows the device's current
        // default.
        addParam("lang", Locale.getDefault().toString());
        addParam("cardName", cardName);
        addParam("extra", tid);
    }
}
