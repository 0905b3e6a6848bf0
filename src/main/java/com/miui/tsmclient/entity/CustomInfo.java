package com.miui.tsmclient.entity;

/**
 * The server configuration a user-entered amount belongs to, by its id.
 */
public class CustomInfo {
    private String mCustomConfigId;

    public String getCustomConfigId() {
        return mCustomConfigId;
    }

    public void setCustomConfigId(String customConfigId) {
        mCustomConfigId = customConfigId;
    }
}
