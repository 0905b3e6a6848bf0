/*
 * GET request that checks task access and parses the reply into CalTaskResponse, with no callback
 * given. Its addExtraParams does not call the parent, so only the cplc read from a new CardInfo is
 * added. An interrupt omits cplc and re-sets the thread's interrupt flag.
 */
package door.request;

import com.miui.dalmedor.entity.CardInfo;

import app.evreza.response.CalTaskResponse;
import request.GsonRequest;

import java.io.IOException;

public class CalTaskAccessRequest extends GsonRequest<CalTaskResponse> {

    public CalTaskAccessRequest() {
        super("GET", "api/%s/doorCardPro/checkUserCalTaskAccess", CalTaskResponse.class);
    }

    @Override
    public void addExtraParams() throws IOException {
        try {
            addParam("cplc", new CardInfo("DUMMY").getTerminal().getCPLC());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
