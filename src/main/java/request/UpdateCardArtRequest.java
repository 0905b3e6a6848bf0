package request;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DoorCardArtsListInfo;

import response.BaseResponse;

/**
 * Sets the card art the user picked for the card.
 */
public class UpdateCardArtRequest extends GsonRequest<BaseResponse> {
    public UpdateCardArtRequest(CardInfo cardInfo, DoorCardArtsListInfo.ArtInfo artInfo) {
        super("POST", "api/%s/cardInfo/update", BaseResponse.class);
        addParam("cardName", cardInfo.mCardType);
        addParam("aid", cardInfo.mAid);
        addParam("cardId", cardInfo.getCardId());
        addParam("cardArt", artInfo.getImageUrl());
    }
}
