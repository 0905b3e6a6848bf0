/*
 * GET that fetches an identifier and runs at the NORMAL security level. addExtraParams adds the
 * CPLC for logged-in users, or an empty string otherwise, together with a device model taken from
 * a DUMMY card. The response succeeds only when data is present and its identifier is not empty.
 */
package tsm.request;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.DeviceUtils;

import java.io.IOException;

import request.BaseRequest;
import request.GsonRequest;
import response.BaseResponse;

public class UnionPayIdentifierRequest extends GsonRequest<UnionPayIdentifierRequest.UnionPayIdentifierResponse> {
    public UnionPayIdentifierRequest() {
        // This path has no %s placeholder, unlike the other requests in this package.
        super("GET", "api/basicInfo/query/unionPay/getUnionPayIdentifier", UnionPayIdentifierResponse.class);
        this.securityLevel = BaseRequest.SecurityLevel.NORMAL;
    }

    @Override // request.GsonRequest
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            CardInfo cardInfo = new CardInfo("DUMMY");
            // Logged-out users send an empty cplc, and the terminal is then not read.
            addParam("cplc", AppEnvironment.checkLoggedIn(AppEnvironment.getContext()) ? cardInfo.getTerminal().getCPLC() : "");
            addParam("deviceModel", DeviceUtils.getDeviceModel(cardInfo));
        } catch (IOException | InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("DeviceModelAdditionalRequest getExtraParams failed", e);
        }
    }

    public static class UnionPayIdentifierResponse extends BaseResponse {
        @SerializedName("data")
        private UnionPayIdentifierData data;

        @Override // response.BaseResponse
        public boolean isSuccess() {
            // The null check must come before identifierOf, which calls a method on data.
            return super.isSuccess() && this.data != null && !TextUtils.isEmpty(UnionPayIdentifierData.identifierOf(this.data));
        }

        public String getIdentifier() {
            return UnionPayIdentifierData.identifierOf(this.data);
        }
    }

    /**
     * Private holder for the "unionPayIdentifier" key; identifierOf is the static accessor that
     * the response class uses.
     */
    private static class UnionPayIdentifierData {
        @SerializedName("unionPayIdentifier")
        private String identifier;

        static String identifierOf(UnionPayIdentifierData data) {
            return data.getIdentifier();
        }

        private String getIdentifier() {
            return identifier;
        }
    }
}
