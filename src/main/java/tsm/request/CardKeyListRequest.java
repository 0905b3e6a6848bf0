/*
 * POST listing the keys of a door card, identified by issuer id, product id and card number.
 */
package tsm.request;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.KeyItems;

import java.io.IOException;

import network.ResultCallback;
import request.GsonRequest;

public class CardKeyListRequest extends GsonRequest<KeyItems> {
    public CardKeyListRequest(String str, String str2, String str3, ResultCallback<KeyItems> resultCallback) {
        super("POST", "api/%s/doorCard/getCardKeyList", KeyItems.class, resultCallback);
        addParam("issuerId", str);
        addParam("productId", str2);
        addParam("cardNo", str3);
    }

    @Override // request.GsonRequest
    public void addExtraParams() throws IOException {
        try {
            addParam("cplc", new CardInfo("DUMMY").getTerminal().getCPLC());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("QueryAddedCardKeyListRequest getExtraParams failed", e);
        } catch (IOException e2) {
            throw new IOException("QueryAddedCardKeyListRequest getExtraParams failed", e2);
        }
    }
}
