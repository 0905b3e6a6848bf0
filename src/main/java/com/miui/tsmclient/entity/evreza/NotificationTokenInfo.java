package com.miui.tsmclient.entity.evreza;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.evreza.NotificationToken;

/**
 * The notification token of the phone as the key framework passes it, in JSON.
 */
public class NotificationTokenInfo {
    @SerializedName("notificationToken")
    private NotificationToken mNotificationToken;

    /** Never null: empty or malformed JSON gives an info without a token. */
    public static NotificationTokenInfo fromJson(String json) {
        NotificationTokenInfo info = null;
        if (json != null) {
            try {
                info = new Gson().fromJson(json, NotificationTokenInfo.class);
            } catch (JsonParseException e) {
                info = null;
            }
        }
        return info == null ? new NotificationTokenInfo() : info;
    }

    public NotificationToken getNotificationToken() {
        return mNotificationToken;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
