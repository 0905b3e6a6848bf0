/*
 * GET that asks the server for the card status of this device. The constructor sets the connect
 * and read timeouts and the retry count. addExtraParams adds the CPLC. Success also requires the
 * response data, and CardStatus.isIssued reads two bits of the returned status.
 */
package tsm.request;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.Logger;

import java.io.IOException;

import request.GsonRequest;
import response.BaseResponse;

public class HasIssuedCardsRequest extends GsonRequest<HasIssuedCardsRequest.HasIssuedCardsResponse> {
    private final int timeoutMs;

    public HasIssuedCardsRequest() {
        super("GET", "api/%s/se/queryCardStatus", HasIssuedCardsResponse.class);
        this.timeoutMs = 3000;
        setConnectTimeout(3000);
        setReadTimeout(3000);
        setRetryCount(3000);
    }

    @Override // request.GsonRequest
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            addParam("cplc", new CardInfo("DUMMY").getTerminal().getCPLC());
        } catch (IOException e) {
            Logger.error("HasIssuedCardsRequest getExtraParams failed", e);
            throw e;
        } catch (InterruptedException e2) {
            Thread.currentThread().interrupt();
            Logger.error("HasIssuedCardsRequest getExtraParams failed", e2);
        }
    }

    @Override // request.GsonRequest
    public boolean isSuccess() {
        // A response without data counts as failure, so after success getData returns a non-null
        // CardStatus.
        return super.isSuccess() && getResult().getData() != null;
    }

    public static class HasIssuedCardsResponse extends BaseResponse {
        @SerializedName("data")
        private CardStatus data;

        public CardStatus getData() {
            return this.data;
        }
    }

    public static class CardStatus {
        private static int bitMaskHigh = 4;
        private static int bitMaskLow = 2;
        @SerializedName("cardStatus")
        private int cardStatus;

        // Issued when either status bit is set.
        public boolean isIssued() {
            int i = this.cardStatus;
            // Example: a status of 6 sets both bits and gives true, 2 or 4 alone also gives true,
            // and 1 or 8 gives false.
            if ((i & bitMaskLow) == bitMaskLow || (i & bitMaskHigh) == bitMaskHigh) {
                return true;
            }
            return false;
        }
    }
}
