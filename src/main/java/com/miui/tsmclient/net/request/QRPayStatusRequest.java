/*
 * Polls the status of a QR payment by virtual card reference and QR code, parsing the reply into
 * QRPayStatusResponse from the same package.
 */
package com.miui.tsmclient.net.request;

import com.miui.tsmclient.common.net.request.SecureRequest;

public class QRPayStatusRequest extends SecureRequest<QRPayStatusResponse> {
    private static final String PATH = "api/%s/se/getUPTransStatus";
    private static final String PARAM_TOKEN_UNIQUE_REF = "vcRefId";
    private static final String PARAM_QR_CODE = "qrCode";


    public QRPayStatusRequest(final String tokenUniqueReference, final String qrCode) {
        super(1, PATH, QRPayStatusResponse.class);
        addParams(PARAM_TOKEN_UNIQUE_REF,tokenUniqueReference);
        addParams(PARAM_QR_CODE, qrCode);
    }
}
