/*
 * Requests a payment token for a bank card from DalmeDorServiceManager and reports the outcome
 * through result codes. startApplyToken makes a fresh result bundle and hands queryApplyToken to
 * execute. queryApplyToken builds the request, calls the service, and sends code 40 with the token
 * collection or 41 with the error code, message and error info. init creates the service manager
 * and onDestroy releases it, so a request must come between the two.
 */
package app.bankcard;

import android.os.Bundle;

import com.miui.tsmclient.entity.ApplyTokenCollection;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.ErrorInfo;
import com.miui.tsmclient.entity.RiskInfo;
import com.miui.dalmedor.model.ModelBase;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.Logger;

public class ApplyTokenModel extends ModelBase {

    private Bundle resultBundle;
    private DalmeDorServiceManager model;

    /**
     * tokenType is "00" for a logged-in user and "01" otherwise, and the risk data is derived from
     * the card-number source.
     */
    private void queryApplyToken(BankCardInfo bankCard, TsmRpcModels.CardNumSource cardNumSource, String applyChannel) {
        Bundle params = new Bundle();
        params.putString("issuerId", bankCard.mIssuerId);
        if (AppEnvironment.isLoggedIn()) {
            params.putString("tokenType", "00");
        } else {
            params.putString("tokenType", "01");
        }
        params.putParcelable("risk_info", RiskInfo.getRiskInfo(cardNumSource));
        params.putInt("bankCardType", bankCard.mBankCardType);
        params.putString("pan", bankCard.mBankCardPan);
        params.putString("applyChannel", applyChannel);

        ServiceResult result = model.queryApplyToken(params);
        if (result.isSuccess()) {
            // The token stays null when the service returns no data array or an empty one, and
            // code 40 is still sent with a null applyToken entry.
            ApplyTokenCollection applyToken = null;
            if (result.data != null) {
                if (result.data.length > 0) {
                    applyToken = (ApplyTokenCollection)result.data[0];
                }
            }
            resultBundle.putParcelable("applyToken", applyToken);
            sendResult(40, resultBundle);
        } else {
            Logger.error("queryApplyToken failed! errorCode:" + result.code + ", errorMsg:" + result.message);
            resultBundle.putInt("model_result_code", result.code);
            resultBundle.putString("model_result_message", result.message);
            resultBundle.putParcelable("model_result_error_info", (ErrorInfo)result.data[0]);
            sendResult(41, resultBundle);
        }
    }

    @Override
    protected void init() {
        super.init();
        model = new DalmeDorServiceManager(getContext());
    }

    @Override
    protected void onDestroy() {
        model.release();
        super.onDestroy();
    }

    public void startApplyToken(final BankCardInfo bankCard, final String applyChannel, final TsmRpcModels.CardNumSource cardNumSource) {
        // A new bundle per call keeps keys from an earlier result out of this one; queryApplyToken
        // reads the field only when it runs, so it fills whichever bundle the latest start call
        // created.
        resultBundle = new Bundle();
        execute(() -> ApplyTokenModel.this.queryApplyToken(bankCard, cardNumSource, applyChannel));
    }
}
