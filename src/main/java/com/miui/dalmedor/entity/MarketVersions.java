/*
 * Pairs an AppInfo with an optional MarketInfo and compares their version codes. The getters fall
 * back to null, an empty string or -1 when AppInfo is absent. MarketInfo can be given to the
 * constructor or set later.
 */
package com.miui.dalmedor.entity;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.miui.tsmclient.entity.AppInfo;

public class MarketVersions {
    private final AppInfo mAppInfo;
    private MarketInfo mMarketInfo;

    public MarketVersions(AppInfo appInfo) {
        mAppInfo = appInfo;
    }

    public Drawable getAppIcon() {
        if (mAppInfo != null) {
            return mAppInfo.getIcon();
        }
        return null;
    }

    public String getAppName() {
        if (mAppInfo != null) {
            return mAppInfo.getAppName();
        }
        return "";
    }

    public int getCurrentVersionCode() {
        if (mAppInfo != null) {
            return mAppInfo.getVersionCode();
        }
        // -1 marks a missing AppInfo and stays below any positive market code, so isLatest is then
        // false.
        return -1;
    }

    public String getPackageName() {
        if (mAppInfo != null) {
            return mAppInfo.getPackageName();
        }
        return "";
    }

    public String getVersionName() {
        if (mAppInfo != null) {
            return mAppInfo.getVersionName();
        }
        return "";
    }

    public boolean isAppInfoExist() {
        return mAppInfo != null;
    }

    /**
     * Requires a MarketInfo with a positive code; for example, market 120 against current 120
     * gives true, and current 119 gives false.
     */
    public boolean isLatest() {
        return mMarketInfo != null && mMarketInfo.getVersionCode() > 0 && getCurrentVersionCode() >= mMarketInfo.getVersionCode();
    }

    /**
     * With no AppInfo the package name is empty and never matches.
     */
    public boolean isSmartCards() {
        return TextUtils.equals(getPackageName(), "com.miui.dalmedor");
    }

    public void setMarketInfo(MarketInfo marketInfo) {
        mMarketInfo = marketInfo;
    }

    public MarketVersions(MarketInfo marketInfo, AppInfo appInfo) {
        mMarketInfo = marketInfo;
        mAppInfo = appInfo;
    }
}
