package evreza.response;

import com.google.gson.annotations.SerializedName;
import com.miui.tsmclient.entity.evreza.NotificationTokenInfo;

/**
 * The phone's notification token for relay mailboxes.
 */
public class NotificationTokenResponse extends RelayResponse {
    @SerializedName("data")
    private NotificationTokenInfo mData;

    public NotificationTokenInfo getData() {
        return mData;
    }
}
