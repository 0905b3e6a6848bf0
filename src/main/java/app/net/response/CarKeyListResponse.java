/*
 * Gson model for a car-key list reply whose "data" object carries shared keys, share invitations,
 * two key-count strings and an optional encrypted share key. The outer getters delegate to the
 * private CarKeyListData holder. Only getShareInvitations and getSharedKeys check for a missing
 * data object; the others dereference it directly. The encrypted key can be read as an object, or
 * re-serialized to JSON through EncryptedShareKey.getEncryptedDataJson.
 */
package app.net.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.CarKeyCardInfo;

import java.util.Collections;
import java.util.List;

public class CarKeyListResponse extends response.BaseResponse {

    private static class CarKeyListData {
        @SerializedName("sharedKeys")
        private List<CarKeyCardInfo> sharedKeys;

        @SerializedName("encryptedShareKey")
        private EncryptedShareKey encryptedShareKey;

        @SerializedName("sharedKeyNumber")
        private String sharedKeyNumber;

        @SerializedName("shareableKeyNumber")
        private String shareableKeyNumber;

        @SerializedName("shareInvitations")
        private List<CarKeyCardInfo> shareInvitations;

        /**
         * Requires encryptedShareKey to be present, which hasEncryptedShareKey reports; when the
         * key is absent, the dereference throws NullPointerException.
         */
        public String getEncryptedShareKeyJson() {
            return encryptedShareKey.getEncryptedDataJson();
        }

        public EncryptedShareKey getEncryptedShareKey() {
            return encryptedShareKey;
        }

        public List<CarKeyCardInfo> getShareInvitations() {
            return shareInvitations;
        }

        public String getShareableKeyNumber() {
            return shareableKeyNumber;
        }

        public List<CarKeyCardInfo> getSharedKeys() {
            return sharedKeys;
        }

        public String getSharedKeyNumber() {
            return sharedKeyNumber;
        }

        public boolean hasEncryptedShareKey() {
            return encryptedShareKey != null;
        }
    }

    public static class EncryptedShareKey {
        /**
         * Gson fills this field from "encryptedData" or, failing that, from "encryptedConfig" when
         * reading. When writing, only the "encryptedData" name is used.
         */
        @SerializedName(alternate = "encryptedConfig", value = "encryptedData")
        private EncryptedData encryptedData;

        @SerializedName("modifiedTimestamp")
        private long modifiedTimestamp;

        /**
         * Builds a fresh Gson on each call and serializes the nested EncryptedData under its JSON
         * names. A null encryptedData yields the text "null".
         */
        public String getEncryptedDataJson() {
            return new Gson().toJson(encryptedData);
        }

        public EncryptedData getEncryptedData() {
            return encryptedData;
        }

        public long getModifiedTimestamp() {
            return modifiedTimestamp;
        }
    }

    public static class EncryptedData {
        @SerializedName("version")
        private String version;

        @SerializedName("data")
        private String data;

        @SerializedName("keyId")
        private String keyId;

        @SerializedName("publicKeyHash")
        private String publicKeyHash;

        @SerializedName("ephemeralPublicKey")
        private String ephemeralPublicKey;


        /**
         * The only setter on EncryptedData; a replaced keyId appears in later getEncryptedDataJson
         * output.
         */
        public void setKeyId(String keyId) {
            this.keyId = keyId;
        }
    }

    @SerializedName("data")
    private CarKeyListData data;

    /**
     * Returns the encrypted share key as JSON text rather than the data object, so it needs both
     * data and its encryptedShareKey to be non-null.
     */
    public String getData() {
        return data.getEncryptedShareKeyJson();
    }

    public EncryptedShareKey getEncryptedShareKey() {
        return data.getEncryptedShareKey();
    }

    /**
     * Reads data without a null check, so it works only when the reply contained a data object.
     */
    public boolean hasEncryptedShareKey() {
        return data.hasEncryptedShareKey();
    }

    public List<CarKeyCardInfo> getShareInvitations() {
        // Falls back to an empty immutable list when either data or its shareInvitations is
        // missing, so the result is never null.
        return data != null && data.getShareInvitations() != null ? data.getShareInvitations() : Collections.emptyList();
    }

    public String getShareableKeyNumber() {
        return data.getShareableKeyNumber();
    }

    public List<CarKeyCardInfo> getSharedKeys() {
        // Returns the empty list only when data itself is missing; if data exists without a
        // sharedKeys entry, the result is null.
        return data != null ? data.getSharedKeys() : Collections.emptyList();
    }

    public String getSharedKeyNumber() {
        return data.getSharedKeyNumber();
    }
}
