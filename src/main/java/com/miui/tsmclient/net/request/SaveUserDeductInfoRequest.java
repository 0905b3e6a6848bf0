/*
 * Saves a user's deduct info for a card, sending the card type name and encrypted text at
 * construction and the card's CPLC only once extra parameters are added.
 */
package com.miui.tsmclient.net.request;

import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.net.request.SecureRequest;
import com.miui.dalmedor.entity.CardInfo;

import java.io.IOException;

public class SaveUserDeductInfoRequest extends SecureRequest<CommonResponseInfo> {
    /**
     * Kept so the CPLC can be read later from the card's terminal.
     */
    private CardInfo mCardInfo;

    public SaveUserDeductInfoRequest(CardInfo cardInfo, String text, ResponseListener<CommonResponseInfo> listener) {
        super(1, "api/%s/merchantDeduct/saveUserDeductInfo", CommonResponseInfo.class, listener);
        mCardInfo = cardInfo;
        // cardInfo must be non-null, since its card type is read right away.
        addParams("cardName", mCardInfo.mCardType);
        addParams("encryptedText", text);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        // Reading the CPLC can throw IOException or InterruptedException; both are rethrown as
        // IOException with the cause attached.
        try {
            addParams("cplc", mCardInfo.getTerminal().getCPLC());
        } catch (IOException | InterruptedException e) {
            throw new IOException("SaveUserDeductInfoRequest getExtraParams failed", e);
        }
    }
}
