package tsm.request;

import android.content.Context;

import app.net.response.CleanSeMaskResponse;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.DeviceUtils;
import request.GsonRequest;

import java.io.IOException;

public class MarkAllCardDeletingRequest extends GsonRequest<CleanSeMaskResponse> {

    public MarkAllCardDeletingRequest(Context context) {
        super("POST", "api/%s/se/markAllCardDeleting", CleanSeMaskResponse.class, null);
        addParam("deviceId", DeviceUtils.getHashedDeviceId(context, null));
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        // Unlike the door card requests, the CPLC is added even when empty. On interruption the
        // thread's interrupt flag is restored and the request goes on without a cplc parameter.
        try {
            CardInfo cardInfo = new CardInfo("DUMMY");
            addParam("cplc", cardInfo.getTerminal().getCPLC());
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
}
