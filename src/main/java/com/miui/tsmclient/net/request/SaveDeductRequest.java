package com.miui.tsmclient.net.request;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.net.request.SecureRequest;

/**
 * Saves the card's automatic recharge contract: the balance (in fen) below which the fee is
 * charged, and whether the contract is in force.
 */
public class SaveDeductRequest extends SecureRequest<CommonResponseInfo> {
    public SaveDeductRequest(CardInfo cardInfo, int threshold, int feeId, boolean valid,
                             ResponseListener<CommonResponseInfo> listener) {
        super(1, "api/%s/merchantDeduct/saveContract", CommonResponseInfo.class, listener);
        addParams("cardName", cardInfo.mCardType);
        addParams("threshold", String.valueOf(threshold));
        addParams("feeId", String.valueOf(feeId));
        addParams("valid", String.valueOf(valid));
    }
}
