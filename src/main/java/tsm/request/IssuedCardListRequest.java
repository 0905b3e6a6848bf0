/*
 * Posts a query for issued transit cards, narrowed by the given card's mCardType when a card is
 * supplied, and attaches cplc from that card's terminal or from a temporary CardInfo("DUMMY").
 */
package tsm.request;

import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.IssueCardListResponse;

import request.GsonRequest;

import java.io.IOException;

public class IssuedCardListRequest extends GsonRequest<IssueCardListResponse> {
    /**
     * Not final because addExtraParams replaces a null card with a temporary one, which is then
     * reused if addExtraParams runs again.
     */
    private CardInfo cardInfo;

    public IssuedCardListRequest(CardInfo cardInfo) {
        super("POST", "api/%s/spcard/queryIssuedCardList", IssueCardListResponse.class);
        this.cardInfo = cardInfo;
        addParam("type", String.valueOf(CardGroupType.TRANSCARD.getId()));
        if (cardInfo != null) {
            addParam("cardName", cardInfo.mCardType);
        }

    }


    @Override
    public void addExtraParams() throws IOException {
        try {
            if(cardInfo == null) {
                cardInfo = new CardInfo("DUMMY");
            }

            addParam("cplc", cardInfo.getTerminal().getCPLC());
        } catch (IOException | InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("QueryIssuesCardListRequest getExtraParams failed", e);
        }

    }


}
