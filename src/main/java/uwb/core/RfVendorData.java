/*
 * Holds per-antenna RSSI and SNR readings plus a CFO estimate from a notification's vendor block.
 * parseVendorData builds it with the CFO at 0, and the PER RX and loopback handlers then set the
 * real value through setCfoEstimate.
 */
package uwb.core;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.List;

public class RfVendorData implements Cloneable {
    private int antennaMode;
    private List<AntennaInfo> antennas;
    private float cfoEstimate;

    public RfVendorData(int antennaMode, List<AntennaInfo> antennas, float cfoEstimate) {
        this.antennaMode = antennaMode;
        this.antennas = antennas;
        this.cfoEstimate = cfoEstimate;
    }

    @Override
    protected RfVendorData clone() {
        try {
            return (RfVendorData) super.clone();
        } catch (CloneNotSupportedException e) {
            Log.e("UwbTestRfVendorData", "error in cloning the object" + e);
            return null;
        }
    }

    public void setCfoEstimate(float cfoEstimate) {
        this.cfoEstimate = cfoEstimate;
    }

    @Override
    @NonNull
    public String toString() {
        return "AntennaMode: " + antennaMode + ", Antenna's: " + antennas + ", CfoEst: " + cfoEstimate;
    }

    /**
     * RSSI and SNR are set after construction because the parser reads all antenna IDs first, then
     * all RSSI values, then all SNR values.
     */
    public static class AntennaInfo {
        private byte antennaId;
        private float rssiRx;
        private float snrRx;

        public AntennaInfo(byte antennaId) {
            this.antennaId = antennaId;
        }

        public void setRssiRx(float rssiRx) {
            this.rssiRx = rssiRx;
        }

        public void setSnrRx(float snrRx) {
            this.snrRx = snrRx;
        }

        @Override
        @NonNull
        public String toString() {
            return "AntennaId = " + antennaId + ", RssiRx = " + rssiRx + ", SnrRx = " + snrRx;
        }
    }
}
