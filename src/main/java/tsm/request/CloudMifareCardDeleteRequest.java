package tsm.request;

import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.Logger;
import network.ResultCallback;
import request.GsonRequest;

import java.io.IOException;

public class CloudMifareCardDeleteRequest extends GsonRequest<String> {
    public CloudMifareCardDeleteRequest(
            String localCardId,
            ResultCallback<String> callback) {
        super("DELETE", "api/%s/v2/doorcards/" + localCardId,
                String.class, callback);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        // If the CPLC read is interrupted, the error is logged and the request goes on without it;
        // an IOException from the read propagates out of this method.
        try {
            String cplcId = new CardInfo("DUMMY").getTerminal().getCPLC();
            if (!TextUtils.isEmpty(cplcId)) {
                addParam("cplc", cplcId);
            }
        } catch (InterruptedException e) {
            Logger.error("CloudMifareCardDeleteRequest get cplc failed.", e);
        }
    }
}
