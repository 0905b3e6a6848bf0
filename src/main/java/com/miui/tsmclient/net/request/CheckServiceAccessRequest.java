/*
 * Request asking the ACL endpoint whether a target may be accessed within a control scope, sending
 * both as named parameters and handing the listener only the common response status, with no
 * payload of its own. The shorter constructor delegates to the longer one with a fixed first
 * argument.
 */
package com.miui.tsmclient.net.request;

import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.net.request.SecureRequest;

public class CheckServiceAccessRequest extends SecureRequest<CommonResponseInfo> {

    public CheckServiceAccessRequest(String target, ResponseListener <CommonResponseInfo> listener) {
        this("ALL_CONFIG", target, listener);
    }

    public CheckServiceAccessRequest(String target, String controlScope, ResponseListener <CommonResponseInfo> listener) {
        super(1, "api/%s/acl/checkServiceAccess", CommonResponseInfo.class, listener);
        addParams("target", target);
        addParams("controlScope", controlScope);
    }

}
