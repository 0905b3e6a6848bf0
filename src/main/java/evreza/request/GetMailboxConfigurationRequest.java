/*
 * Requests the relay mailbox configuration for a device model with a GET, adding the card's cplc
 * when extra parameters are collected.
 */
package evreza.request;

import com.miui.dalmedor.entity.CardInfo;

import evreza.response.MailboxConfigResponse;
import request.GsonRequest;

import java.io.IOException;

public class GetMailboxConfigurationRequest extends GsonRequest<MailboxConfigResponse> {
    public GetMailboxConfigurationRequest(String deviceModel) {
        super("GET", "api/%s/ccc/relay/m/config", MailboxConfigResponse.class, null);
        addParam("deviceModel", deviceModel);
    }

    /**
     * Base extra parameters are added before cplc; an interrupted cplc read sets the interrupt
     * flag again and is reported as IOException.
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
            throw new IOException("GetMailboxConfigurationRequest getExtraParams failed", e);
        }
    }
}
