/*
 * Request asking the ACL endpoint whether a named service is accessible; the service name is its
 * only parameter and the reply is a plain common response.
 */
package com.miui.tsmclient.net.request;

import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.net.request.SecureRequest;

public class CheckServiceAvailableRequest extends SecureRequest<CommonResponseInfo> {

    public CheckServiceAvailableRequest(String serviceName, ResponseListener<CommonResponseInfo> listener) {
        super(1, "api/%s/acl/checkServiceAccessable", CommonResponseInfo.class, listener);
        addParams("serviceName",serviceName);
    }

}
