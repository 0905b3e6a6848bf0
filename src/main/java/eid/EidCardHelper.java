package eid;

import android.content.Context;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.EidCardInfo;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.model.ServiceResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import card.api.ApiException;
import card.api.CardService;

/**
 * Reads the eID cards of this phone.
 */
public class EidCardHelper {

    private EidCardHelper() {
    }

    /**
     * The eID cards the server knows on this phone's secure element, as a list of EidCardInfo in
     * data[0] (empty when there is none). A failed query answers the server's code and message.
     */
    public static ServiceResult createHandler(Context context, EidCardInfo cardInfo) {
        try {
            JSONArray cards = new CardService().getCardsJson(context);
            List<CardInfo> eidCards = new ArrayList<>();
            for (int i = 0; cards != null && i < cards.length(); i++) {
                JSONObject json = cards.optJSONObject(i);
                if (json != null && cardInfo.mCardType.equals(json.optString(CardInfo.KEY_CARD_TYPE))) {
                    eidCards.add(new EidCardInfo().parse(json));
                }
            }
            return new ServiceResult(0, "", eidCards);
        } catch (ApiException e) {
            Logger.error("query eid cards failed, code: " + e.mErrorCode, e);
            return new ServiceResult(e.mErrorCode, e.mErrorMsg == null ? "" : e.mErrorMsg);
        }
    }
}
