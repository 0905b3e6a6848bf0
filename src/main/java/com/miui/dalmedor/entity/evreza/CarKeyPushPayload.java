/*
 * Gson model of a car key push message: key ids, mailbox, event type, vehicle brand, proprietary
 * data, device claim and a UWB flag. All fields come from JSON, and setKeyID is the only way to
 * change one afterwards.
 */
package com.miui.dalmedor.entity.evreza;

import com.google.gson.annotations.SerializedName;

public class CarKeyPushPayload {
    /**
     * Also serves as the JSON name of the UWB flag, so the constant and the field name cannot
     * drift apart.
     */
    public static final String KEY_UWB = "UWB";

    @SerializedName(KEY_UWB)
    private boolean isEnableUWB;
    @SerializedName("key_id")
    private String mKeyID;
    @SerializedName("key_ids")
    private String[] mKeyIDs;
    @SerializedName("mailbox_id")
    private String mMailboxId;
    @SerializedName("event_type")
    private String mEventType;
    @SerializedName("vehicle_brand_id")
    private String mVehicleBrandID;
    @SerializedName("vehicle_proprietary_data")
    private String mData;
    /**
     * Filled from either an "action" or a "task_type" field; serialization writes it as "action".
     */
    @SerializedName(alternate = {"task_type"}, value = "action")
    private String mAction;

    @SerializedName("device_claim")
    private String mDeviceClaim;

    public boolean isEnableUWB() {
        return this.isEnableUWB;
    }

    public String getAction() {
        return this.mAction;
    }

    public void setKeyID(String keyID) {
        this.mKeyID = keyID;
    }

    public String getKeyID() {
        return this.mKeyID;
    }

    public String[] getKeyIDs() {
        return this.mKeyIDs;
    }

    public String getVehicleBrandID() {
        return this.mVehicleBrandID;
    }

    public String getData() {
        return this.mData;
    }

    public String getMailboxId() {
        return this.mMailboxId;
    }

    public String getEventType() {
        return this.mEventType;
    }

    public String getDeviceClaim() {
        return this.mDeviceClaim;
    }
}
