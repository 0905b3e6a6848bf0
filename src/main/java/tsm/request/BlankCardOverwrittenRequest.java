/*
 * Posts the sectorOverwritten notice for a blank door card identified by cid, and when a user is
 * logged in also attaches the cplc value read from the terminal of a temporary CardInfo("DUMMY").
 */
package tsm.request;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.Logger;

import response.BaseResponse;
import request.GsonRequest;
import network.ResultCallback;

import java.io.IOException;

public class BlankCardOverwrittenRequest extends GsonRequest<BaseResponse> {

    public BlankCardOverwrittenRequest(String cid, ResultCallback<BaseResponse> callback) {
        super("POST", "api/%s/doorCard/blankCard/sectorOverwritten", BaseResponse.class, callback);
        addParam("cid", cid);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        // Logged-out sessions skip the terminal read, so only cid and the base params are sent.
        if (AppEnvironment.isLoggedIn()) {
            try {
                CardInfo tempCard = new CardInfo("DUMMY");
                addParam("cplc", tempCard.getTerminal().getCPLC());
            } catch (InterruptedException e) {
                // An interrupt restores the flag and lets the request proceed without cplc instead
                // of failing it.
                Thread.currentThread().interrupt();
                Logger.logError("BlankCardOverwrittenRequest getExtraParams failed", e);
            }
        }
    }
}
