package tsm.request;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.InAppTransData;
import com.miui.dalmedor.entity.PayResultInfo;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.DeviceUtils;
import response.BaseResponse;
import request.GsonRequest;

import java.io.IOException;

public class PayOrderRequest extends GsonRequest<PayOrderRequest.PayOrderResponse> {

    public static class PayOrderResponse extends BaseResponse {

        @SerializedName("data")
        private PayResultInfo data;

        public PayResultInfo getData() {
            return data;
        }

        @Override
        public boolean isSuccess() {
            // A reply that passes the base check but has no "data" still reports failure, so
            // getData() is non-null whenever this returns true.
            return super.isSuccess() && data != null;
        }
    }

    public PayOrderRequest(InAppTransData transData, BankCardInfo bankCardInfo) {
        super("POST", "api/%s/unionPayQrScan/payOrder", PayOrderResponse.class);
        addParam("transactionNo", transData.getTransactionNo());
        addParam("vcReferenceId", bankCardInfo.mVCReferenceId);
        addParam("accountNo", bankCardInfo.mBankCardPan);
        addParam("couponId", transData.getPromotionValue());
        addParam("deviceId", DeviceUtils.getHashedDeviceId(AppEnvironment.getContext(), null));
    }

    @Override
    public void addExtraParams() throws IOException {
        String cplcId;
        try {
            CardInfo cardInfo = new CardInfo("DUMMY");
            // When no user is logged in, the terminal is not read and cplc is sent as an empty
            // string.
            cplcId = AppEnvironment.isLoggedIn() ?  cardInfo.getTerminal().getCPLC() : "";
            addParam("cplc", cplcId);
        } catch (IOException | InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("PayOrderRequest addExtraParams failed", e);
        }
    }
}
