/*
 * Builds a request for a QR payment code tied to a virtual card reference, sending the card type,
 * the device id and, when known, the device position.
 */
package com.miui.tsmclient.net.request;

import android.location.Location;

import com.miui.tsmclient.common.net.request.SecureRequest;
import com.miui.tsmclient.net.response.MipayQRCodeResponse;

public class MiPayQRCodeRequest  extends SecureRequest<MipayQRCodeResponse> {
    private static final String PATH = "api/%s/se/getUPQrCode";
    private static final String PARAM_TOKEN_UNIQUE_REF = "vcRefId";
    private static final String PARAM_BANK_CARD_TYPE = "bankCardType";
    private static final String PARAM_LATITUDE = "la";
    private static final String PARAM_LONGITUDE = "lo";

    public MiPayQRCodeRequest(String tokenUniqueReference, int vccardType, Location location, String deviceId) {
        // Uses the constructor form that takes no listener.
        super(1, PATH, MipayQRCodeResponse.class);
        addParams(PARAM_TOKEN_UNIQUE_REF,tokenUniqueReference);
        // The card type is sent as its decimal string, so 2 becomes "2".
        addParams(PARAM_BANK_CARD_TYPE, String.valueOf(vccardType));
        // Latitude and longitude are sent only together and only when a Location is given;
        // otherwise both keys are left out.
        if (location != null) {
            addParams(PARAM_LATITUDE,String.valueOf(location.getLatitude()));
            addParams(PARAM_LONGITUDE,String.valueOf(location.getLongitude()));
        }
        addParams("deviceId", deviceId);
    }
}
