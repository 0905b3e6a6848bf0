/*
 * POST that confirms the result of a business action. The constructor copies each field of a
 * ConfirmBizStatusInfo into a parameter. addExtraParams then requires a valid account and adds the
 * user id, the CPLC and a hashed device id. A missing or invalid account is only logged, and those
 * three parameters are then left out.
 */
package tsm.request;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.entity.BizStatusConfirmResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ConfirmBizStatusInfo;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.Logger;

import java.io.IOException;

import auth.Account2;
import auth.AccountManager;
import tsmapi.AccountException;
import request.GsonRequest;

public class BizStatusConfirmRequest extends GsonRequest<BizStatusConfirmResponseInfo> {
    /**
     * Kept because addExtraParams needs a context for the account and device lookups after
     * construction.
     */
    private Context context;

    public BizStatusConfirmRequest(Context context2, ConfirmBizStatusInfo confirmBizStatusInfo) {
        super("POST", "api/%s/clientCallback/actionResult/confirm", TypeToken.get(BizStatusConfirmResponseInfo.class));
        this.context = context2;
        addParam("orderId", confirmBizStatusInfo.getOrderId());
        addParam("cardName", confirmBizStatusInfo.getCardName());
        addParam("businessId", confirmBizStatusInfo.getBusinessId());
        addParam("sessionId", confirmBizStatusInfo.getSessionId());
        addParam("cardCategory", confirmBizStatusInfo.getCardCategory());
        addParam("actionType", confirmBizStatusInfo.getActionType());
        addParam("result", confirmBizStatusInfo.getResult());
        // The error code is turned into text with String.valueOf, so it is sent as a string
        // parameter.
        addParam("errorCode", String.valueOf(confirmBizStatusInfo.getErrorCode()));
        addParam("errorDesc", confirmBizStatusInfo.getErrorDesc());
        addParam("coreOperation", confirmBizStatusInfo.getCoreOperation());
        addParam("extra", confirmBizStatusInfo.getExtra());
        addParam("orderSource", confirmBizStatusInfo.getOrderSource());
    }

    /**
     * Returns null instead of throwing when the terminal read fails, so a CPLC failure does not
     * stop the request; an interruption also restores the thread's interrupt flag.
     */
    private String fetchCplc(CardInfo cardInfo) {
        try {
            return cardInfo.getTerminal().getCPLC();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Logger.error("failed to get cplc", e);
            return null;
        } catch (IOException e2) {
            Logger.error("failed to get cplc", e2);
            return null;
        }
    }

    /**
     * Throws AccountException(14) both when no account is found and when the account is not valid.
     */
    protected Account2 requireAccount(Context context2) throws AccountException {
        Account2 account = AccountManager.getInstance().getAccount(context2);
        if (account == null || !account.isValid()) {
            throw new AccountException(14);
        }
        return account;
    }

    @Override // request.GsonRequest
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            // The account is checked first, so without a valid account none of userId, cplc or
            // deviceId is added.
            Account2 requireAccount = requireAccount(this.context);
            CardInfo cardInfo = new CardInfo("DUMMY");
            String fetchCplc = fetchCplc(cardInfo);
            String hashedDeviceId = DeviceUtils.getHashedDeviceId(this.context, cardInfo);
            addParam("userId", requireAccount.getUserId());
            // fetchCplc may have returned null here; the value is still added under the "cplc"
            // key.
            addParam("cplc", fetchCplc);
            addParam("deviceId", hashedDeviceId);
        } catch (AccountException e) {
            Logger.error("failed to get account", e);
        }
    }
}
