// Stand-in for the phone's vendor NFC controller API (com.xiaomi.nfc.MiNfcAdapter), which the app reaches by reflection.
package com.xiaomi.nfc;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The NFC controller as its vendor API shows it: card emulation routed to the embedded secure
 * element, an NXP chip, the listen technologies of each discovery mode, and the custom RF
 * configurations the firmware keeps for cards that read badly. The app builds a new adapter for
 * every call, so the controller's state is shared by all of them.
 */
public class MiNfcAdapter {
    /** Where card emulation is routed: 1 is the embedded secure element (eSE). */
    static final int ROUTE_ESE = 1;
    static final String CHIP_NAME = "NXP SN100T";
    static final String FIRMWARE_VERSION = "01.0C.32";
    /** Version of this API: 1 and above answer getDiscoveryTech. */
    static final int API_VERSION = 1;
    /** The custom RF configurations the firmware holds, indexes 0 to RF_CONFIGS - 1. */
    static final int RF_CONFIGS = 4;
    /** Version of the automatic RF calibration feature; other features are absent (0). */
    static final int AUTO_RF_VERSION = 1;

    private static final Map<Integer, Integer> listenTech = new ConcurrentHashMap<>();
    /** The configuration a finished calibration kept for a card, by card id (-1 when none fitted). */
    private static final Map<String, Integer> calibrated = new ConcurrentHashMap<>();

    public MiNfcAdapter(Context context) {
    }

    public int getVersion() {
        return API_VERSION;
    }

    public int getSeRouting() {
        return ROUTE_ESE;
    }

    public String getChipName() {
        return CHIP_NAME;
    }

    /** Vendor smart-card operation 1 opens the firmware information; it answers 1 when done. */
    public int extSmartcardApi(int operation) {
        return operation == 1 ? 1 : 0;
    }

    public String getFwVersion() {
        return FIRMWARE_VERSION;
    }

    /** The signed public key of the SPI link; this controller has none. */
    public String getSpiSignedPK() {
        return null;
    }

    public int getFeatureVersion(String feature) {
        return "Auto_RF".equals(feature) ? AUTO_RF_VERSION : 0;
    }

    public DiscoveryParams getDiscoveryTech(int discoveryMode) {
        return new DiscoveryParams(discoveryMode, listenTech.getOrDefault(discoveryMode, 0));
    }

    public void setDiscoveryTech(DiscoveryParams params) {
        listenTech.put(params.getDiscoveryMode(), params.getTechMask());
    }

    /** How many custom RF configurations the firmware keeps. */
    public int getCustomRFConfig() {
        return RF_CONFIGS;
    }

    /** Applies the configuration calibration kept for the card; false when it has none. */
    public boolean setCustomRFConfig(byte[] cardId) {
        Integer index = calibrated.get(hex(cardId));
        return index != null && index >= 0;
    }

    /** Tries configuration {@code index} for the card; false for an index the firmware lacks. */
    public boolean setCustomRFConfig(byte[] cardId, int index) {
        return index >= 0 && index < RF_CONFIGS;
    }

    public void saveCustomRFConfigResult(byte[] cardId, int index) {
        calibrated.put(hex(cardId), index);
    }

    /** Loads an NFC configuration by id ("" restores the default); 0 when loaded. */
    public int setConfig(String configId) {
        return 0;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes == null ? new byte[0] : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    /** The listen technologies (tech mask) of one discovery mode. */
    public static class DiscoveryParams {
        private final int discoveryMode;
        private final int techMask;

        public DiscoveryParams(int discoveryMode, int techMask) {
            this.discoveryMode = discoveryMode;
            this.techMask = techMask;
        }

        public int getDiscoveryMode() {
            return discoveryMode;
        }

        public int getTechMask() {
            return techMask;
        }
    }
}
