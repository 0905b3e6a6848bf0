/*
 * Collects vendor-specific AoA data for one antenna mode. The mode is fixed at construction, while
 * antenna ids, RSSI values and the list of AoA/PDoA pairs are attached afterwards through setters
 * and stay null until set. toString joins all four into one line.
 */
package nxp.uwb;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.List;

public class OwrAoaVendorData implements Cloneable{
    private int[] antennaIds;
    private float[] rssi;
    private int antennaMode;

    private List<AoaPair> owrAoaInfo;


    public OwrAoaVendorData(int antennaMode) {
        this.antennaMode = antennaMode;
    }

    @Override
    protected OwrAoaVendorData clone() {
        try {
            // The copy is shallow: the arrays and the list are shared with the original, so
            // changing an element through either object shows in both.
            return (OwrAoaVendorData) super.clone();
        } catch (CloneNotSupportedException e) {
            Log.e("NxpUwbOwrAoaVendorData", "error in cloning the object" + e);
            return null;
        }
    }

    public void setAntennaIds(int[] antennaIds) {
        this.antennaIds = antennaIds;
    }

    public void setOwrAoaInfo(List<AoaPair> owrAoaInfo) {
        this.owrAoaInfo = owrAoaInfo;
    }

    public void setRssi(float[] rssi) {
        this.rssi = rssi;
    }

    @NonNull
    @Override
    public String toString() {
        return "AntennaMode: " + antennaMode +
                ", AntennaIds: " + ByteUtils.intArrayToString(antennaIds) +
                ", Rssi: " + ByteUtils.floatArrayToString(rssi) +
                ", OwrAoAInfo: " + owrAoaInfo;
    }

    /**
     * Static nested pair of an angle of arrival and a phase difference, so it can be built without
     * an outer instance.
     */
    public static class AoaPair {

        private float aoa, pdoa;

        public AoaPair(float aoa, float pdoa) {
            this.aoa = aoa;
            this.pdoa = pdoa;
        }

        @NonNull
        @Override
        public String toString() {
            return "AoA = "+ aoa + ", "+ "PDoA = "+ pdoa;
        }
    }
}
