package com.miui.dalmedor.entity.evreza;

import com.google.gson.annotations.SerializedName;

/**
 * How a car maker's app is opened to pair a key: its link, its package and whether the link starts
 * a new task.
 */
public class AppConfigInfo {
    @SerializedName("appPairingLink")
    private String mAppPairingLink;
    @SerializedName("appPairingLinkPkgName")
    private String mAppPairingLinkPkgName;
    @SerializedName("enableNewTask")
    private boolean mEnableNewTask;

    public String getAppPairingLink() {
        return mAppPairingLink;
    }

    public String getAppPairingLinkPkgName() {
        return mAppPairingLinkPkgName;
    }

    public boolean isEnableNewTask() {
        return mEnableNewTask;
    }
}
