/*
 * Fetches the reasons offered for returning a card, with no parameters, and parses the reply into
 * ReturnCardReasonResponseInfo for the listener.
 */
package com.miui.tsmclient.net.request;

import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.net.request.SecureRequest;
import com.miui.dalmedor.entity.ReturnCardReasonResponseInfo;

public class ReturnCardReasonRequest extends SecureRequest<ReturnCardReasonResponseInfo> {

    public ReturnCardReasonRequest(ResponseListener<ReturnCardReasonResponseInfo> listener) {
        super(0, "api/%s/returnCard/reason", ReturnCardReasonResponseInfo.class,
                listener);
    }
}
