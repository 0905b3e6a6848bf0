/*
 * GET that queries coupons for one scan transaction, sending transaction number, reference id and
 * a hashed device id. addExtraParams adds the CPLC only for logged-in users. The response maps
 * "data" to a coupon list and succeeds only when that list is not empty.
 */
package tsm.request;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.QrCouponInfo;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.DeviceUtils;

import java.io.IOException;
import java.util.List;

import request.GsonRequest;
import response.BaseResponse;

public class CouponQueryRequest extends GsonRequest<CouponQueryRequest.CouponQueryResponse> {
    public CouponQueryRequest(String str, String str2) {
        super("GET", "api/%s/unionPayQrScan/queryCoupon", CouponQueryResponse.class);
        addParam("transactionNo", str);
        addParam("vcReferenceId", str2);
        // The device id is computed once, in the constructor, with no card info.
        addParam("deviceId", DeviceUtils.getHashedDeviceId(AppEnvironment.getContext(), null));
    }

    @Override // request.GsonRequest
    public void addExtraParams() throws IOException {
        try {
            CardInfo cardInfo = new CardInfo("DUMMY");
            // When logged out, cplc is sent as an empty string and the terminal is not read.
            addParam("cplc", AppEnvironment.isLoggedIn() ? cardInfo.getTerminal().getCPLC() : "");
        } catch (IOException | InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("QueryCouponRequest addExtraParams failed", e);
        }
    }

    public static class CouponQueryResponse extends BaseResponse {
        @SerializedName("data")
        private List<QrCouponInfo> coupons;

        @Override // response.BaseResponse
        public boolean isSuccess() {
            // A list that isListEmpty reports as empty makes the response fail even when the base
            // status is success.
            return super.isSuccess() && !CollectionUtils.isListEmpty(this.coupons);
        }

        public List<QrCouponInfo> getCouponInfoList() {
            return this.coupons;
        }
    }
}
