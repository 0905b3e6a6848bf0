/*
 * Builds a POST to the checkMultiResourcesAccessibleNoLogin path and decodes the reply into
 * DCEPModeResponse. The constructor fixes the path, sets NORMAL security and adds the target,
 * controlScope and resource parameters. addExtraParams then adds the current account's userId and,
 * when logged in, the terminal's CPLC.
 */
package tsm.request;

import android.content.Context;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DCEPModeResponse;
import com.miui.dalmedor.util.AppEnvironment;

import java.io.IOException;

import auth.Account2;
import auth.AccountManager;
import request.BaseRequest.SecurityLevel;
import request.GsonRequest;
import network.ResultCallback;

public class CheckDCEPDeviceServiceRequest extends GsonRequest<DCEPModeResponse> {
    /**
     * Kept so that the account lookup happens in addExtraParams, at send time, and not in the
     * constructor.
     */
    private Context context;

    public CheckDCEPDeviceServiceRequest(Context context, String target, String controlScope,
                                         String forWhat, ResultCallback<DCEPModeResponse> callback) {
        super("POST", "api/acl/checkMultiResourcesAccessibleNoLogin", DCEPModeResponse.class, callback);

        this.context = context;
        securityLevel = SecurityLevel.NORMAL;
        addParam("target", target);
        addParam("controlScope", controlScope);
        addParam("resource", forWhat);
    }

    /**
     * Returns null when AccountManager has no account for this context.
     */
    private String getUserId(Context context) {
        Account2 account2 = AccountManager.getInstance().getAccount(context);
        if (account2 != null) {
            return account2.getUserId();
        }

        return null;
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();

        String userId = getUserId(context);
        // A null or empty userId leaves the parameter out, so requests without an account carry no
        // userId key at all.
        if (!TextUtils.isEmpty(userId)) {
            addParam("userId", userId);
        }
        try {
            if (AppEnvironment.isLoggedIn()) {
                CardInfo cardInfo = new CardInfo("DUMMY");
                addParam("cplc", cardInfo.getTerminal().getCPLC());
            }
        } catch (IOException | InterruptedException e) {
            // Sets the interrupt flag and wraps either failure in an IOException, so callers only
            // have to handle IOException.
            Thread.currentThread().interrupt();
            throw new IOException("CheckDCEPDeviceServiceRequest getExtraParams failed", e);
        }
    }
}
