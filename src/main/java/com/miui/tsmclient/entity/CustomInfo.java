package com.miui.tsmclient.entity;

/**
 * The configuration of a user-entered amount: its config id on the server and its bounds in fen.
 */
public class CustomInfo {
    private String mCustomConfigId;
    private int mMinFee;
    private int mMaxFee;

    public String getCustomConfigId() {
        return mCustomConfigId;
    }

    public void setCustomConfigId(String customConfigId) {
        mCustomConfigId = customConfigId;
    }

    public int getMinFee() {
        return mMinFee;
    }

    public void setMinFee(int minFee) {
        mMinFee = minFee;
    }

    public int getMaxFee() {
        return mMaxFee;
    }

    public void setMaxFee(int maxFee) {
        mMaxFee = maxFee;
    }
}
