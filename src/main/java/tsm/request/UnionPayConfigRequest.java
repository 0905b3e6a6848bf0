/*
 * Fetches the payment configuration from the queryConfig endpoint with no callback, attaching cplc
 * only when a user is logged in, and treats a reply without data as failure.
 */
package tsm.request;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.UnionPayConfigInfo;
import com.miui.dalmedor.util.AppEnvironment;

import response.BaseResponse;
import request.GsonRequest;

import java.io.IOException;

public class UnionPayConfigRequest extends GsonRequest<UnionPayConfigRequest.UnionPayConfigResponse> {
    public UnionPayConfigRequest() {
        super("GET", "api/%s/unionPay/queryConfig", UnionPayConfigResponse.class, null);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        // Logged-out requests go out without cplc and never touch the terminal.
        if (AppEnvironment.isLoggedIn()) {
            try {
                CardInfo tempCard = new CardInfo("DUMMY");
                addParam("cplc", tempCard.getTerminal().getCPLC());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Unlike the car key list request, an interrupt here fails the request as an
                // IOException after restoring the flag.
                throw new IOException("UnionPayConfigRequest getExtraParams failed", e);
            }
        }
    }

    public static class UnionPayConfigResponse extends BaseResponse {
        @SerializedName("data")
        private UnionPayConfigInfo data;

        public UnionPayConfigInfo getData() {
            return data;
        }

        @Override
        public boolean isSuccess() {
            // Null data makes the response unsuccessful regardless of the base status.
            return super.isSuccess() && data != null;
        }
    }
}
