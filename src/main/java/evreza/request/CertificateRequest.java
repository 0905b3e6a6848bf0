/*
 * Fetches the certificate list for one vehicle OEM and certificate type, adds the card's cplc
 * before sending, and counts a reply as successful only when it carries certificates.
 */
package evreza.request;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.CollectionUtils;

import evreza.response.CertificatesResponse;
import request.GsonRequest;

import java.io.IOException;

public class CertificateRequest extends GsonRequest<CertificatesResponse> {
    public CertificateRequest(String vehicleOEMId, String type) {
        super("GET", "api/%s/ccc/certificate/list", CertificatesResponse.class, null);
        addParam("vehicleOEMId", vehicleOEMId);
        addParam("certTypes", type);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            CardInfo esecureInfo = new CardInfo("DUMMY");
            String cplc = esecureInfo.getTerminal().getCPLC();
            addParam("cplc", cplc);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("CertificateRequest getExtraParams failed", e);
        }
    }

    /**
     * A reply the base class accepts but whose certificate list is empty still makes isSuccess
     * return false.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && !CollectionUtils.isListEmpty(getResult().getCertificates());
    }
}
