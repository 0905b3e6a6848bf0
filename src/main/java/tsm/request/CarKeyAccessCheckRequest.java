/*
 * Builds a POST that asks whether car key service access is allowed for a control scope and
 * resource, with the target fixed to CAR_KEY.
 */
package tsm.request;

import android.content.Context;

import com.miui.dalmedor.entity.evreza.AccessControlResponseInfo;
import com.miui.dalmedor.util.DeviceUtils;

import request.GsonRequest;
import network.ResultCallback;

/**
 * Checks car key service access. The installed evreza package's version code is sent with the
 * check.
 */
public class CarKeyAccessCheckRequest extends GsonRequest<AccessControlResponseInfo> {
    public CarKeyAccessCheckRequest(Context context, String scope, String resourceForOpen,
                                    ResultCallback<AccessControlResponseInfo> callback) {
        super("POST", "api/%s/carKey/checkServiceAccess", AccessControlResponseInfo.class, callback);
        addParam("target", "CAR_KEY");
        addParam("controlScope", scope);
        addParam("resource", resourceForOpen);
        addParam("dkfVersionCode", String.valueOf(DeviceUtils.getVersionCode(context, "com.xiaomi.evreza")));
    }

    /**
     * Delegates to the four-argument constructor first, so target, controlScope, resource and
     * dkfVersionCode are all set before deviceModel is appended.
     */
    public CarKeyAccessCheckRequest(Context context, String scope, String resourceForOpen, String deviceName,
                                    ResultCallback<AccessControlResponseInfo> callback) {
        this(context, scope, resourceForOpen, callback);
        addParam("deviceModel", deviceName);
    }
}
