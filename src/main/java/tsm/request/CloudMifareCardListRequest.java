package tsm.request;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DoorCardProduct;
import com.miui.dalmedor.util.Logger;
import network.ResultCallback;
import request.GsonRequest;

import java.io.IOException;
import java.util.List;

public class CloudMifareCardListRequest extends GsonRequest<CloudMifareCardListRequest.CloudMifareCardListResponse> {

    /**
     * Gson fills cloudCards from the "cloudCards" key; if that key is absent, the getter returns
     * null rather than an empty list.
     */
    public static class CloudMifareCardListResponse {
        @SerializedName("cloudCards")
        private List<DoorCardProduct> cloudCards;

        public List<DoorCardProduct> getCloudCards() {
            return cloudCards;
        }
    }

    public CloudMifareCardListRequest(ResultCallback callback) {
        super("GET", "api/%s/v2/doorcards",
                CloudMifareCardListResponse.class, callback);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            String cplcId = new CardInfo("DUMMY").getTerminal().getCPLC();
            // A null or empty CPLC is left out instead of being sent blank, and an interruption
            // during the read is only logged.
            if (!TextUtils.isEmpty(cplcId)) {
                addParam("cplc", cplcId);
            }
        } catch (InterruptedException e) {
            Logger.error("CloudMifareCardListRequest get cplc failed.", e);
        }
    }
}
