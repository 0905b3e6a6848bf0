package door.request;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.CheckMifareIssuedResponse;
import com.miui.dalmedor.entity.MifareTag;

/**
 * Asks the server whether the card read at the phone is issued already, and whether a cloud copy
 * of it exists.
 */
public class CheckMifareIssuedRequest extends BaseTerminalRequest<CheckMifareIssuedRequest.Response> {

    public CheckMifareIssuedRequest(MifareTag tag) {
        super("GET", "api/%s/v3/data/checkIssued", Response.class, null);
        addParam("uid", tag.getUid());
        addParam("cardData", tag.toJsonString());
    }

    public static class Response extends response.BaseResponse {
        @SerializedName("data")
        private CheckMifareIssuedResponse data;

        public CheckMifareIssuedResponse getData() {
            return data;
        }
    }
}
