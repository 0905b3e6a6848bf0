package com.miui.dalmedor.entity.evreza;

import com.google.gson.annotations.SerializedName;

/**
 * A key sharing session the server opened: its id and the invitation link sent to the friend.
 */
public class GenerateSessionInfo {
    @SerializedName("sessionId")
    private String mSessionId;
    @SerializedName("inviteLink")
    private String mInviteLink;

    public String getSessionId() {
        return mSessionId;
    }

    public String getInviteLink() {
        return mInviteLink;
    }
}
