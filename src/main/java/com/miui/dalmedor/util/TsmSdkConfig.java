/*
 * Returns fixed static settings: the package name, the default SECURE security level and a single
 * shared DeviceInfoImpl created when the class loads.
 */
package com.miui.dalmedor.util;

import com.miui.dalmedor.mitsmsdk.DeviceInfoImpl;
import request.BaseRequest;

public class TsmSdkConfig {
    private static DeviceInfoProvider deviceInfo = new DeviceInfoImpl();

    public static String getPackageName() {
        return "com.miui.dalmedor";
    }

    public static BaseRequest.SecurityLevel getDefaultSecureLevel() {
        return BaseRequest.SecurityLevel.SECURE;
    }

    public static DeviceInfoProvider getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Returns its argument unchanged.
     */
    public static String identity(String raw) {
        return raw;
    }
}
