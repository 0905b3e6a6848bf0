package tsm.request;

import com.miui.dalmedor.entity.CardInfo;
import response.BaseResponse;
import network.ResultCallback;
import request.GsonRequest;

public class SaveContractRequest extends GsonRequest<BaseResponse> {
    public SaveContractRequest(CardInfo cardInfo, String threshold, String feeId, boolean isValid, String deductChannel, ResultCallback<BaseResponse> cb) {
        super("POST", "api/%s/merchantDeduct/saveContract", BaseResponse.class, cb);
        // Sent as the string "true" or "false".
        addParam("valid", String.valueOf(isValid));
        addParam("feeId", feeId);
        addParam("threshold", threshold);
        // The card is identified by its mCardType.
        addParam("cardName", cardInfo.mCardType);
        addParam("deductChannel", deductChannel);
    }
}
