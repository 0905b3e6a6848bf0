/*
 * Plain mutable holder for an app's name, package, version code, version name and icon; each field
 * stays null or 0 until its setter is called.
 */
package com.miui.tsmclient.entity;

import android.graphics.drawable.Drawable;

public class AppInfo {
    private int mVersionCode;
    private String mAppName;
    private String mPackageName;
    private String mVersionName;
    private Drawable mIcon;

    public String getAppName() {
        return this.mAppName;
    }

    public Drawable getIcon() {
        return this.mIcon;
    }

    public String getPackageName() {
        return this.mPackageName;
    }

    public int getVersionCode() {
        return this.mVersionCode;
    }

    public String getVersionName() {
        return this.mVersionName;
    }

    public void setAppName(String str) {
        this.mAppName = str;
    }

    public void setIcon(Drawable drawable) {
        this.mIcon = drawable;
    }

    public void setPackageName(String str) {
        this.mPackageName = str;
    }

    public void setVersionCode(int i) {
        this.mVersionCode = i;
    }

    public void setVersionName(String str) {
        this.mVersionName = str;
    }

    /**
     * The text form includes the version code, app name, package name and version name, and leaves
     * the icon out.
     */
    @Override
    public String toString() {
        return "AppInfo{mVersionCode=" + this.mVersionCode + ", mAppName='" + this.mAppName + '\'' + ", mPackageName='" + this.mPackageName + '\'' + ", mVersionName='" + this.mVersionName + '\'' + '}';
    }
}
