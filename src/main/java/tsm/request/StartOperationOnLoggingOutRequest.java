/*
 * POST with no callback and no constructor parameters. addExtraParams adds only the base extras
 * plus the CPLC from a terminal, and an interruption is turned into an IOException.
 */
package tsm.request;

import com.miui.dalmedor.entity.CardInfo;

import java.io.IOException;

import request.GsonRequest;
import response.BaseResponse;

public class StartOperationOnLoggingOutRequest extends GsonRequest<BaseResponse> {
    public StartOperationOnLoggingOutRequest() {
        super("POST", "api/%s/sporder/startOperationOnLoggingOut", BaseResponse.class, null);
    }

    @Override // request.GsonRequest
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            addParam("cplc", new CardInfo("DUMMY").getTerminal().getCPLC());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The interrupt flag is set again before the interruption is rethrown as an
            // IOException.
            throw new IOException("StartOperationOnLoggingOutRequest getExtraParams failed", e);
        }
    }
}
