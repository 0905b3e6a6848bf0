/*
 * Models a product list that Gson reads from and writes back to JSON. Each entry describes a
 * vehicle key product with display text, logos, pairing settings and version limits. toJson uses
 * the same SerializedName keys as reading. ProductInfo derives several answers from the nested
 * PairingChannel and AppConfigInfo objects and treats a missing nested object as false or as plain
 * NFC.
 */
package com.miui.dalmedor.entity.evreza;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.util.DeviceUtils;

import java.util.Arrays;
import java.util.List;

public class ProductList {
    @SerializedName("products")
    private List<ProductInfo> mProducts;

    public List<ProductInfo> getProducts() {
        return mProducts;
    }

    /**
     * Gson skips static fields, so the tech and type constants in ProductInfo never appear in the
     * output.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    public void setProducts(List<ProductInfo> products) {
        mProducts = products;
    }

    public static class ProductInfo {
        /**
         * getWirelessType returns one of these two values: NFC alone, or NFC plus BLE when the
         * pairing channel enables UWB.
         */
        private static final String TECH_NFC = "NFC";
        private static final String TECH_NFC_BLE = "NFC,BLE";

        /**
         * Possible protocolType values; within this class only BLE_TYPE is compared, by
         * isBLEProtocolType.
         */
        public static final String ICCOA_TYPE = "ICCOA_V2";
        public static final String CCC_TYPE = "CCC";
        public static final String BLE_TYPE = "BLE";

        @SerializedName("appPkgName")
        public String mAppPkgName;

        @SerializedName("productName")
        public String mProductName;

        @SerializedName("seqNo")
        public String mSeqNo;

        @SerializedName("logo")
        public String mLogo;

        @SerializedName("darkLogo")
        public String mDarkLogo;

        @SerializedName("vehicleBrandName")
        public String mVehicleBrandName;

        @SerializedName("vehicleBrandId")
        public String mVehicleBrandId;

        @SerializedName("vehicleOEMId")
        public String mVehicleOEMId;

        @SerializedName("productDescription")
        public String mProductDescription;

        @SerializedName("cardArt")
        public String mCardArt;

        @SerializedName("pairingChannel")
        public PairingChannel mPairingChannel;

        @SerializedName("appConfig")
        public AppConfigInfo mAppConfig;

        @SerializedName("appLowestVersion")
        private String mAppLowestVersion;

        /**
         * The JSON key getVehicleSupportedRke is read as data into this boolean, which stays false
         * when the key is absent.
         */
        @SerializedName("getVehicleSupportedRke")
        private boolean isScanVehicleRKESupported;

        @SerializedName("protocolType")
        private String mProtocolType;

        @SerializedName("bleLowestVersion")
        private String mBLELowestVersion;

        @SerializedName("supportBLE")
        private boolean isBLETradeSupported;

        /**
         * Null when the key is absent; isSupportedRelayServerHostWithCCC treats that as no
         * supported hosts.
         */
        @SerializedName("supportedRelayServerHost")
        private String[] mSupportedRelayServerHosts;

        @SerializedName("pairingConfig")
        private PairingConfig mPairingConfig;

        public String getProductName() {
            return mProductName;
        }

        public String getSeqNo() {
            return mSeqNo;
        }

        /**
         * Picks the dark logo in night mode with no fallback, so it can return null there even
         * when mLogo is set.
         */
        public String getLogo(Context context) {
            return DeviceUtils.isNightMode(context) ? mDarkLogo : mLogo;
        }

        public String getVehicleBrandName() {
            return mVehicleBrandName;
        }

        public String getVehicleBrandId() {
            return mVehicleBrandId;
        }

        public String getVehicleOEMId() {
            return mVehicleOEMId;
        }

        public String getProductDescription() {
            return mProductDescription;
        }

        public String getCardArt() {return mCardArt;}

        public PairingChannel getPairingChannel(){return mPairingChannel;}

        public AppConfigInfo getAppConfig(){return mAppConfig;}

        public String getAppLowestVersion() {
            return mAppLowestVersion;
        }

        public boolean isScanVehicleRKESupported() {
            return isScanVehicleRKESupported;
        }

        public String getProtocolType(){
            return mProtocolType;
        }

        /**
         * TextUtils.equals tolerates null, so a missing protocolType gives false; the match is
         * case-sensitive, so "ble" fails.
         */
        public boolean isBLEProtocolType(){return TextUtils.equals(mProtocolType, BLE_TYPE);}

        public String getBLELowestVersion() {
            return mBLELowestVersion;
        }

        public boolean isBLETradeSupported() {
            return isBLETradeSupported;
        }

        public boolean isEnableNewTask(){
            return mAppConfig != null && mAppConfig.isEnableNewTask();
        }

        /**
         * False when pairingChannel is absent; otherwise it returns the channel's UWB flag.
         */
        public boolean isEnableUWB(){
            return mPairingChannel != null && mPairingChannel.getUWB();
        }

        public String getAppPkgName() {
            return mAppPkgName;
        }

        /**
         * Uses the same test as isEnableUWB: "NFC,BLE" when UWB is on, otherwise "NFC", including
         * when the channel is missing.
         */
        public String getWirelessType(){
            return mPairingChannel != null && mPairingChannel.getUWB() ? TECH_NFC_BLE : TECH_NFC;
        }

        public boolean isSupportedRelayServerHostWithCCC(String relayServerHost) {
            if (mSupportedRelayServerHosts == null) {
                return false;
            }
            // Exact, case-sensitive equals match; e.g. hosts {"h1","h2"} give true for "h2" and
            // false for "H2".
            return Arrays.asList(mSupportedRelayServerHosts).contains(relayServerHost);
        }

        /**
         * The only setter in ProductInfo; it overrides the supportBLE value read from JSON.
         */
        public void setBLETradeSupported(boolean BLETradeSupported) {
            isBLETradeSupported = BLETradeSupported;
        }

        public PairingConfig getPairingConfig() {
            return mPairingConfig;
        }
    }
}
