/*
 * POST that asks the server to apply deletion for one card order, sending the card's order id and
 * aid, with no result callback.
 */
package tsm.request;

import com.miui.dalmedor.entity.CardInfo;

import request.GsonRequest;
import response.BaseResponse;

public class ApplyDeletionRequest extends GsonRequest<BaseResponse> {
    public ApplyDeletionRequest(CardInfo cardInfo) {
        super("POST", "api/%s/sporder/applyDeletion", BaseResponse.class, null);
        addParam("orderId", cardInfo.getOrderId());
        addParam("aid", cardInfo.getAid());
    }
}
