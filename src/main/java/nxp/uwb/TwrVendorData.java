/*
 * Collects the vendor-specific part of a two-way ranging notification.
 * UwbSession.parseVendorTwrData builds it from the config mode and the coexistence value. It then
 * fills antenna ids, debug ids, the optional TX antenna, per-measurement AoA and SNR lists and
 * distances through the setters. toString renders the result and shows some fields only for
 * certain modes.
 */
package nxp.uwb;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.List;

public class TwrVendorData implements Cloneable {
    private int antennaMode;
    private int antennaDebugMode;
    private int wifiCoExist;
    /**
     * Antenna ids in notification order; their count also sets how many AoA entries each
     * measurement carries.
     */
    private int[] antennaIds;
    private int[] debugAntennaIds;
    private List<AoaInfo> aoaInfo;
    /**
     * One value per ranging measurement; it stays zero except in config modes 3 and 4.
     */
    private int[] distanceInfo;
    private List<SnrInfo> snrInfo;
    private int txAntennaId;

    /**
     * One AoA/PDoA reading per antenna entry per measurement, both decoded from signed Q9.7.
     */
    public static class AoaInfo {
        private float aoa;
        private float pdoa;
        private int pdoaIndex;

        public AoaInfo(float aoa, float pdoa, int pdoaIndex) {
            this.aoa = aoa;
            this.pdoa = pdoa;
            this.pdoaIndex = pdoaIndex;
        }

        @NonNull
        @Override
        public String toString(){
            return "AoA = " + aoa + ", PDoA = " + pdoa + ", PDoAIndex = " + pdoaIndex;
        }
    }


    /**
     * One entry per debug antenna per measurement: two SNR bytes plus first and main path indices
     * decoded as unsigned fixed point with 6 fractional bits.
     */
    public static class SnrInfo {
        private int rxSnrFirst;
        private int rxSnrMain;
        private float rxFirstIndex;
        private float rxMainIndex;

        public SnrInfo(int rxSnrFirst, int rxSnrMain, float rxFirstIndex, float rxMainIndex) {
            this.rxSnrFirst = rxSnrFirst;
            this.rxSnrMain = rxSnrMain;
            this.rxFirstIndex = rxFirstIndex;
            this.rxMainIndex = rxMainIndex;
        }

        @NonNull
        @Override
        public String toString(){
            return "RxSnrFirst = " + rxSnrFirst + ", RxSnrMain = " + rxSnrMain + ", RxFirstIndex = " + rxFirstIndex + ", RxMainIndex = " + rxMainIndex;
        }
    }

    public TwrVendorData(int cfgMode, int wifiCoExist) {
        this.antennaMode = cfgMode;
        this.wifiCoExist = wifiCoExist;
    }

    @Override
    protected TwrVendorData clone() {
        try {
            // super.clone() makes a shallow copy: the arrays and lists are shared with the
            // original, so changing their contents affects both.
            return (TwrVendorData) super.clone();
        } catch (CloneNotSupportedException e) {
            Log.e("NxpUwbTwrVendorData", "error in cloning the object" + e);
            return null;
        }
    }

    public void setAntennaDebugMode(int debugConfigMode) {
        this.antennaDebugMode = debugConfigMode;

    }

    public void setAntennaIds(int[] antennaIds) {
        this.antennaIds = antennaIds;

    }

    public void setAoaInfo(List<AoaInfo> aoaInfo) {
        this.aoaInfo = aoaInfo;

    }

    public void setDebugAntennaIds(int[] debugAntennaIds) {

        this.debugAntennaIds = debugAntennaIds;

    }

    public void setDistanceInfo(int[] distanceInfo) {
        this.distanceInfo = distanceInfo;

    }

    public void setSnrInfo(List<SnrInfo> snrInfo) {
        this.snrInfo = snrInfo;

    }

    public void setTxAntennaId(int txAntennaId) {
        this.txAntennaId = txAntennaId;
    }

    @NonNull
    @Override
    public String toString() {
        String txtstr = "AntennaMode: " + antennaMode +
                ", AntennaDebugMode: " + antennaDebugMode +
                ", WifiCoExist: " + wifiCoExist +
                ", AntennaIds: " + ByteUtils.intArrayToString(antennaIds) +
                ", DebugAntennaIds: " + ByteUtils.intArrayToString(debugAntennaIds) +
                ", AoasInfo: " + aoaInfo +
                ", SnrsInfo: " + snrInfo;
        // Zero counts as unset, so TX antenna 0 is never printed.
        if(txAntennaId!=0x00)
            txtstr+=", TxAntennaId: " + txAntennaId;
        // Distances are printed only in the modes that read them from the notification.
        if(antennaMode == 0x03 || antennaMode == 0x04)
            txtstr+=", Distance: " + ByteUtils.intArrayToString(distanceInfo);
        return txtstr;
    }
}
