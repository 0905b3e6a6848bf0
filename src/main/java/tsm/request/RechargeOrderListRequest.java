package tsm.request;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.RechargeOrderResponseInfo;

import network.ResultCallback;
import request.GsonRequest;

/**
 * Lists a card's recharge orders.
 */
public class RechargeOrderListRequest extends GsonRequest<RechargeOrderResponseInfo> {
    public RechargeOrderListRequest(CardInfo cardInfo, ResultCallback<RechargeOrderResponseInfo> callback) {
        super("GET", "api/%s/sporder/queryTradeOrders", RechargeOrderResponseInfo.class, callback);
        if (cardInfo != null) {
            addParam("cardName", cardInfo.mCardType);
        }
    }
}
