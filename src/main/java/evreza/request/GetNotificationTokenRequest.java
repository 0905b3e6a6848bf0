/*
 * Requests a notification token for the given device type with a GET and a null callback, adding
 * the card's cplc as an extra parameter.
 */
package evreza.request;

import com.miui.dalmedor.entity.CardInfo;

import evreza.response.NotificationTokenResponse;
import request.GsonRequest;

import java.io.IOException;

public class GetNotificationTokenRequest extends GsonRequest<NotificationTokenResponse> {
    public GetNotificationTokenRequest(String deviceType) {
        super("GET", "api/%s/ccc/relay/m/notificationToken", NotificationTokenResponse.class, null);
        addParam("deviceType", deviceType);
    }

    /**
     * If the cplc read is interrupted, the interrupt status is restored before the exception is
     * wrapped in IOException, so the flag survives for callers.
     */
    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            CardInfo esecureInfo = new CardInfo("DUMMY");
            String cplc = esecureInfo.getTerminal().getCPLC();
            addParam("cplc", cplc);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("GetNotificationTokenRequest getExtraParams failed", e);
        }
    }
}
