/*
 * Reports a key to the tracking endpoint with a POST. Callers fill a KeyTrackingBuilder, build
 * copies its twenty values into a new request, and putParams turns them into request parameters.
 * build does not call putParams, so a request from build carries none of those values until
 * putParams is called. The cplc is added separately, in addExtraParams. Three of the values
 * (authType, activationOptions and shareLink) are sent only for shared keys.
 */
package evreza.request;

import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;

import evreza.response.KeyTrackingResponse;
import request.GsonRequest;

import java.io.IOException;

public class KeyTrackingRequest extends GsonRequest<KeyTrackingResponse> {
    /**
     * These fields are written only by KeyTrackingBuilder.build, which can reach them despite
     * being private because it is a nested class; with the public constructor alone they all stay
     * null.
     */
    private String vehicleOEMId;
    private String keyId;
    private String keyType;
    private String friendlyName;
    private String deviceType;
    private String keyDataVersion;
    private String keyDataEphemeralPublicKey;
    private String keyDataPublicKeyHash;
    private String keyData;
    private String sharingSessionId;
    private String deviceModel;
    private String vehicleId;
    private String vehicleBrandId;
    private String terminatedKeyId;
    private String terminatedKeyAttestation;
    private String pairingType;
    private String vehicleWirelessCapabilities;
    private String authType;
    private String activationOptions;
    private String shareLink;

    /**
     * The endpoint and null callback are the same for every key report; everything else comes from
     * the fields through putParams.
     */
    public KeyTrackingRequest() {
        super("POST", "api/%s/ccc/key/track", KeyTrackingResponse.class, null);
    }

    /**
     * cplc follows the base extra parameters; an interrupted read restores the interrupt flag and
     * is rethrown as IOException, so no cplc is added.
     */
    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            CardInfo esecureInfo = new CardInfo("DUMMY");
            String cplc = esecureInfo.getTerminal().getCPLC();
            addParam("cplc", cplc);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("KeyTrackingRequest getExtraParams failed", e);
        }
    }

    /**
     * Adds seventeen values unconditionally and in a fixed order, whether or not they were set on
     * the builder.
     */
    public void putParams() {
        addParam("vehicleOEMId", vehicleOEMId);
        addParam("keyId", keyId);
        addParam("keyType", keyType);
        addParam("friendlyName", friendlyName);
        addParam("deviceType", deviceType);
        addParam("keyDataVersion", keyDataVersion);
        addParam("keyDataEphemeralPublicKey", keyDataEphemeralPublicKey);
        addParam("keyDataPublicKeyHash", keyDataPublicKeyHash);
        addParam("keyData", keyData);
        addParam("sharingSessionId", sharingSessionId);
        addParam("deviceModel", deviceModel);
        addParam("vehicleId", vehicleId);
        addParam("vehicleBrandId", vehicleBrandId);
        addParam("terminatedKeyId", terminatedKeyId);
        addParam("terminatedKeyAttestation", terminatedKeyAttestation);
        addParam("pairingType", pairingType);
        addParam("vehicleWirelessCapabilities", vehicleWirelessCapabilities);
        // TextUtils.equals is null-safe and case-sensitive, so a null keyType or lower-case
        // "shared" skips these three. For example, keyType SHARED with shareLink unset still
        // passes a null shareLink to addParam.
        if (TextUtils.equals(keyType, "SHARED")) {
            addParam("authType", authType);
            addParam("activationOptions", activationOptions);
            addParam("shareLink", shareLink);
        }
    }

    /**
     * Collects the same twenty values as the request. Each setter stores one value and returns
     * this so calls can be chained, and a later call to the same setter overwrites the earlier
     * value.
     */
    public static class KeyTrackingBuilder {
        private String vehicleOEMId;
        private String keyId;
        private String keyType;
        private String friendlyName;
        private String deviceType;
        private String keyDataVersion;
        private String keyDataEphemeralPublicKey;
        private String keyDataPublicKeyHash;
        private String keyData;
        private String sharingSessionId;
        private String deviceModel;
        private String vehicleId;
        private String vehicleBrandId;
        private String terminatedKeyId;
        private String terminatedKeyAttestation;
        private String pairingType;
        private String authType;
        private String activationOptions;
        private String shareLink;
        private String vehicleWirelessCapabilities;

        /**
         * No defaults are set, so every value the caller skips stays null.
         */
        public KeyTrackingBuilder() {
        }

        public KeyTrackingBuilder setVehicleOEMId(String vehicleOEMId) {
            this.vehicleOEMId = vehicleOEMId;
            return this;
        }

        public KeyTrackingBuilder setKeyId(String keyId) {
            this.keyId = keyId;
            return this;
        }

        /**
         * Only the exact value SHARED makes putParams send authType, activationOptions and
         * shareLink.
         */
        public KeyTrackingBuilder setKeyType(String keyType) {
            this.keyType = keyType;
            return this;
        }

        public KeyTrackingBuilder setFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        public KeyTrackingBuilder setDeviceType(String deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public KeyTrackingBuilder setKeyDataVersion(String keyDataVersion) {
            this.keyDataVersion = keyDataVersion;
            return this;
        }

        public KeyTrackingBuilder setKeyDataEphemeralPublicKey(String keyDataEphemeralPublicKey) {
            this.keyDataEphemeralPublicKey = keyDataEphemeralPublicKey;
            return this;
        }

        public KeyTrackingBuilder setKeyDataPublicKeyHash(String keyDataPublicKeyHash) {
            this.keyDataPublicKeyHash = keyDataPublicKeyHash;
            return this;
        }

        public KeyTrackingBuilder setKeyData(String keyData) {
            this.keyData = keyData;
            return this;
        }

        public KeyTrackingBuilder setSharingSessionId(String sharingSessionId) {
            this.sharingSessionId = sharingSessionId;
            return this;
        }

        public KeyTrackingBuilder setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
            return this;
        }

        public KeyTrackingBuilder setVehicleId(String vehicleId) {
            this.vehicleId = vehicleId;
            return this;
        }

        public KeyTrackingBuilder setVehicleBrandId(String vehicleBrandId) {
            this.vehicleBrandId = vehicleBrandId;
            return this;
        }

        public KeyTrackingBuilder setTerminatedKeyId(String terminatedKeyId) {
            this.terminatedKeyId = terminatedKeyId;
            return this;
        }

        public KeyTrackingBuilder setTerminatedKeyAttestation(String terminatedKeyAttestation) {
            this.terminatedKeyAttestation = terminatedKeyAttestation;
            return this;
        }

        public KeyTrackingBuilder setPairingType(String pairingType) {
            this.pairingType = pairingType;
            return this;
        }

        public KeyTrackingBuilder setAuthType(String authType) {
            this.authType = authType;
            return this;
        }

        public KeyTrackingBuilder setActivationOptions(String activationOptions) {
            this.activationOptions = activationOptions;
            return this;
        }

        public KeyTrackingBuilder setShareLink(String shareLink) {
            this.shareLink = shareLink;
            return this;
        }

        /**
         * vehicleWirelessCapabilities is sent for every key type, unlike the three shared-key
         * values set just above.
         */
        public KeyTrackingBuilder setVehicleWirelessCapabilities(String vehicleWirelessCapabilities) {
            this.vehicleWirelessCapabilities = vehicleWirelessCapabilities;
            return this;
        }

        /**
         * Each call creates a fresh request, so one builder can produce several independent
         * requests; later setter calls only reassign builder fields and leave requests that are
         * already built unchanged.
         */
        public KeyTrackingRequest build() {
            KeyTrackingRequest request = new KeyTrackingRequest();
            request.vehicleOEMId = this.vehicleOEMId;
            request.keyId = this.keyId;
            request.keyType = this.keyType;
            request.friendlyName = this.friendlyName;
            request.deviceType = this.deviceType;
            request.keyDataVersion = this.keyDataVersion;
            request.keyDataEphemeralPublicKey = this.keyDataEphemeralPublicKey;
            request.keyDataPublicKeyHash = this.keyDataPublicKeyHash;
            request.keyData = this.keyData;
            request.sharingSessionId = this.sharingSessionId;
            request.deviceModel = this.deviceModel;
            request.vehicleId = this.vehicleId;
            request.vehicleBrandId = this.vehicleBrandId;
            request.terminatedKeyId = this.terminatedKeyId;
            request.terminatedKeyAttestation = this.terminatedKeyAttestation;
            request.pairingType = this.pairingType;
            request.authType = this.authType;
            request.activationOptions = this.activationOptions;
            request.shareLink = this.shareLink;
            request.vehicleWirelessCapabilities = this.vehicleWirelessCapabilities;
            return request;
        }
    }
}
