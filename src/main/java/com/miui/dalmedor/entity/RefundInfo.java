package com.miui.dalmedor.entity;

/**
 * The answer to a refund request: its code and the text shown to the user.
 */
public class RefundInfo {
    private String mResponseCode;
    private String mResponseDesc;

    public void setResponseCode(String responseCode) {
        mResponseCode = responseCode;
    }

    public String getResponseDesc() {
        return mResponseDesc;
    }

    public void setResponseDesc(String responseDesc) {
        mResponseDesc = responseDesc;
    }
}
