/*
 * Holds device identity values (name, chip type and three version byte arrays), filled in one at a
 * time through setters and rendered into a single log line by toString. The setters keep the
 * caller's array references, so later changes to those arrays show up in toString.
 */
package nxp.uwb;

import java.util.Arrays;

public class DeviceInfo {
    private byte[] uciCccVersion;
    private byte[] cccVersion;
    private String deviceName;
    private byte chipType;
    private byte[] fwVersion;

    /**
     * Protected, so instances come from this package or from subclasses; chipType keeps its
     * default of 0 until setChipType is called.
     */
    protected DeviceInfo() {
        uciCccVersion = null;
        cccVersion = null;
        deviceName = null;
        fwVersion = null;
    }

    public void setCccVersion(final byte[] cccVersion) {
        this.cccVersion = cccVersion;
    }

    public void setFwVersion(final byte[] fwVersion) {
        this.fwVersion = fwVersion;
    }

    public void setUciCccVersion(final byte[] uciCccVersion) {
        this.uciCccVersion = uciCccVersion;
    }

    public void setChipType(final byte chipType) {
        this.chipType = chipType;
    }

    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public String toString() {
        return "NxpUwbDeviceInfo: "
                + "UwbDeviceName: " + deviceName
                + ", UwbChipType: " + chipType
                + ", UciCccVersion: " + (uciCccVersion == null ? null : Arrays.toString(uciCccVersion))
                + ", CccVersion: " + (cccVersion == null ? null : Arrays.toString(cccVersion))
                + ", mFwVersion: " + (fwVersion == null ? null : Arrays.toString(fwVersion));
    }
}
