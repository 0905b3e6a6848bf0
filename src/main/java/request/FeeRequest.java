package request;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CouponResponseInfo;
import com.miui.dalmedor.entity.FeeInfo;

import java.io.IOException;

import network.ResultCallback;

/**
 * The coupons the account can use on a fee of the card (a recharge or an issue): the card, the
 * fee and its amounts, the fee's extra entries, and the CPLC read when the request goes out.
 */
public class FeeRequest extends GsonRequest<CouponResponseInfo> {
    private final CardInfo cardInfo;

    public FeeRequest(Context context, CardInfo cardInfo, FeeInfo feeInfo, Bundle extras,
                      ResultCallback<CouponResponseInfo> callback) {
        super("POST", "api/%s/coupon/queryAvailableCoupons", CouponResponseInfo.class, callback);
        this.cardInfo = cardInfo;
        addParam("cardName", cardInfo == null ? null : cardInfo.mCardType);
        if (feeInfo != null) {
            addParam("feeId", String.valueOf(feeInfo.mId));
            addParam("rechargeFee", String.valueOf(feeInfo.mRechargeFee));
            addParam("payFee", String.valueOf(feeInfo.mPayFee));
        }
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                addParam(key, value == null ? null : String.valueOf(value));
            }
        }
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        CardInfo card = cardInfo == null ? new CardInfo("DUMMY") : cardInfo;
        try {
            addParam("cplc", card.getTerminal().getCPLC());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("FeeRequest addExtraParams interrupted", e);
        }
    }
}
