package tsm.request;

import com.miui.dalmedor.entity.CardInfo;
import response.BaseResponse;
import network.ResultCallback;
import request.GsonRequest;

import java.io.IOException;

public class SaveUserDeductInfoRequest extends GsonRequest<BaseResponse> {

    /**
     * Stored so that addExtraParams reads the CPLC from this card's terminal rather than from a
     * new CardInfo.
     */
    private CardInfo cardInfo;

    public SaveUserDeductInfoRequest(CardInfo cardInfo, String encryptedText, ResultCallback<BaseResponse> cb) {
        super("POST", "api/%s/merchantDeduct/saveUserDeductInfo", BaseResponse.class, cb);
        this.cardInfo = cardInfo;
        addParam("cardName", cardInfo.mCardType);
        addParam("encryptedText", encryptedText);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            // Both kinds of read failure become a single IOException that keeps the original
            // cause.
            addParam("cplc", cardInfo.getTerminal().getCPLC());
        } catch (IOException | InterruptedException e) {
            throw new IOException("SaveUserDeductInfoRequest getExtraParams failed", e);
        }
    }
}
