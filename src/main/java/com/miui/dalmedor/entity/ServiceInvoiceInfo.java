/*
 * Holds invoice service data read from JSON: a code, a description and a URL, where the code
 * decides which browser should open the URL.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

public class ServiceInvoiceInfo {
    private static final int KEY_DOWNLOAD_INVOICE = 0; // 跳转系统浏览器进行发票下载
    private static final int KEY_REQUEST_INVOICE = 70104; // 跳转内置浏览器申请开票流程

    @SerializedName("code")
    private int mCode;

    @SerializedName("desc")
    private String mDesc;

    @SerializedName("url")
    private String mUrl;

    public int getCode() {
        return mCode;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Code 70104 selects the built-in browser and code 0 the system browser; any other code makes
     * both checks return false.
     */
    public boolean isLoadedByBuildInBrowser() {
        return mCode == KEY_REQUEST_INVOICE;
    }

    public boolean isLoadedBySystemDefaultBrowser() {
        return mCode == KEY_DOWNLOAD_INVOICE;
    }
}
