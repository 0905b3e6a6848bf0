/*
 * Declares what a device-info implementation supplies: type, ID, model, firmware version and SIM
 * numbers.
 */
package com.miui.dalmedor.util;

import android.content.Context;

import java.util.List;

/**
 * 为获取设备信息提供接口
 */
public interface DeviceInfoProvider {

    int getDeviceType();

    String getDeviceId(Context context);

    String getDeviceModel();

    String getDeviceFirmwareVersion();

    List<String> getSIMNumber();
}
