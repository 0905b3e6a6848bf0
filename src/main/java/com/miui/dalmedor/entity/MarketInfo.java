/*
 * Describes a package by name, version code and version name, and turns a JSON array of such
 * objects into a list through Gson.
 */
package com.miui.dalmedor.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class MarketInfo {
    public static final String PACKAGE_NAME_NEXTPAY = "com.miui.nextpay";
    public static final String PACKAGE_NAME_DALMEDOR = "com.miui.dalmedor";
    public static final String PACKAGE_NAME_UNIONPAY_TSMSERVICE_MI = "com.unionpay.tsmservice.mi";
    public static final String PACKAGE_NAME_XIAOMI_EVREZA = "com.xiaomi.evreza";

    @SerializedName("packageName")
    private String mPackageName;

    @SerializedName("versionCode")
    private int mVersionCode;

    @SerializedName("versionName")
    private String mVersionName;

    /**
     * The anonymous TypeToken subclass keeps the generic element type at runtime, so each array
     * element becomes a MarketInfo rather than a map. Malformed JSON makes Gson throw
     * JsonSyntaxException.
     */
    public static List<MarketInfo> fromJson(String json) {
        return (List) new Gson().fromJson(json, new TypeToken<List<MarketInfo>>() {
        }.getType());
    }

    public String getPackageName() {
        return this.mPackageName;
    }

    public int getVersionCode() {
        return this.mVersionCode;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public void setVersionCode(int versionCode) {
        this.mVersionCode = versionCode;
    }
}
