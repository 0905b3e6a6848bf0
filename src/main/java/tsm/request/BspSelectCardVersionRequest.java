/*
 * Builds a card request that adds one parameter to those from BspBaseRequest: whether the current
 * NFC operation reports the "UWB" feature as supported.
 */
package tsm.request;

import app.nfc2.NfcOperatorFactory;
import response.BaseResponse;
import network.ResultCallback;

import java.io.IOException;

public class BspSelectCardVersionRequest extends BspBaseRequest {

    public BspSelectCardVersionRequest(String cardType, String cardId, ResultCallback<BaseResponse> cb) {
        super(cardType, cardId, cb);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        // The flag is sent as the text "true" or "false", produced by String.valueOf on the
        // boolean.
        addParam("bspSelectCardVersion", String.valueOf(NfcOperatorFactory.getOperation().isFeatureSupported("UWB")) );
    }
}
