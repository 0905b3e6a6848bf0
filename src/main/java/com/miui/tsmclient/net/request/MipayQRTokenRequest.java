/*
 * Request to re-enroll a card identified by its virtual card reference id, sending only that id
 * and expecting a plain common response.
 */
package com.miui.tsmclient.net.request;

import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.request.SecureRequest;

public class MipayQRTokenRequest extends SecureRequest<CommonResponseInfo> {
    private static final String PATH = "api/%s/se/reEnrollUPCard";
    private static final String PARAM_TOKEN_UNIQUE_REF = "vcRefId";

    public MipayQRTokenRequest(String vcRefId) {
        super(1, PATH, CommonResponseInfo.class);
        addParams(PARAM_TOKEN_UNIQUE_REF, vcRefId);
    }
}
