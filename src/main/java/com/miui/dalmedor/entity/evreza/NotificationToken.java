package com.miui.dalmedor.entity.evreza;

import com.google.gson.annotations.SerializedName;

/**
 * The push token a mailbox notifies the phone with: its type and data.
 */
public class NotificationToken {
    @SerializedName("type")
    private String mType;
    @SerializedName("tokenData")
    private String mTokenData;

    public String getType() {
        return mType;
    }

    public String getTokenData() {
        return mTokenData;
    }
}
