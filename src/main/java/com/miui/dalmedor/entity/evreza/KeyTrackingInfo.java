package com.miui.dalmedor.entity.evreza;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * The key tracking server's answer for a registered key: the UI bundle (with the tracking server's
 * signature) and the vehicle mobilization data, both handed on to the key framework as JSON.
 */
public class KeyTrackingInfo {
    @SerializedName("uiBundle")
    private JsonObject mUiBundle;
    @SerializedName("vehicleMobilizationData")
    private JsonObject mVehicleMobilizationData;

    /** A JSON object handed on as it came. */
    public static class JsonPayload {
        protected final JsonObject mJson;

        JsonPayload(JsonObject json) {
            mJson = json;
        }

        public String toJson() {
            return mJson.toString();
        }
    }

    public static class UiBundle extends JsonPayload {
        UiBundle(JsonObject json) {
            super(json);
        }

        /** The tracking server's signature (hex), or null. */
        public String getKtsSignature() {
            JsonElement signature = mJson.get("ktsSignature");
            return signature == null || signature.isJsonNull() ? null : signature.getAsString();
        }
    }

    public UiBundle getUiBundle() {
        return mUiBundle == null ? null : new UiBundle(mUiBundle);
    }

    public JsonPayload getVehicleMobilizationData() {
        return mVehicleMobilizationData == null ? null : new JsonPayload(mVehicleMobilizationData);
    }

    @Override
    public String toString() {
        return "KeyTrackingInfo{uiBundle=" + mUiBundle + ", vehicleMobilizationData=" + mVehicleMobilizationData + "}";
    }
}
