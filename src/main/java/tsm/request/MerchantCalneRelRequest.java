/*
 * POST that asks for sign parameters for merchant deduction. It sends card name, fee id, threshold
 * and deduct channel, taken from the four string arguments in that order.
 */
package tsm.request;

import com.miui.dalmedor.entity.DeductRequestResponseInfo;

import network.ResultCallback;
import request.GsonRequest;

public class MerchantCalneRelRequest extends GsonRequest<DeductRequestResponseInfo> {
    public MerchantCalneRelRequest(String str, String str2, String str3, String str4, ResultCallback<DeductRequestResponseInfo> resultCallback) {
        super("POST", "api/%s/merchantDeduct/generateSignParam", DeductRequestResponseInfo.class, resultCallback);
        addParam("cardName", str);
        addParam("feeId", str2);
        addParam("threshold", str3);
        addParam("deductChannel", str4);
    }
}
