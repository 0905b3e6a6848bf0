/*
 * GET request for the collect-data configuration, parsed into CollectionConfigResponse, with an
 * explicit null callback. Like the task-access request, it overrides addExtraParams without
 * calling the parent, so it sends only cplc. An interrupt drops cplc and re-sets the interrupt
 * flag.
 */
package door.request;

import com.miui.dalmedor.entity.CardInfo;

import app.evreza.response.CollectionConfigResponse;
import request.GsonRequest;

import java.io.IOException;

public class CollectDataConfigRequest extends GsonRequest<CollectionConfigResponse> {

    public CollectDataConfigRequest() {
        super("GET", "api/%s/doorCardPro/getCollectDataConfig", CollectionConfigResponse.class, null);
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
