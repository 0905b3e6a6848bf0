/*
 * Gson model of a CCC task's detail: the action, the key id and the server remote termination
 * request, all kept as the raw strings from the JSON.
 */
package com.miui.dalmedor.entity.evreza;

import com.google.gson.annotations.SerializedName;

public class CCCTaskDetail {
    @SerializedName("action")
    private String mAction;
    @SerializedName("keyID")
    private String mKeyID;
    @SerializedName("serverRemoteTerminationRequest")
    private String mServerRemoteTerminationRequest;

    public String getAction() {
        return this.mAction;
    }

    public String getKeyID() {
        return this.mKeyID;
    }

    public String getServerRemoteTerminationRequest() {
        return this.mServerRemoteTerminationRequest;
    }
}
