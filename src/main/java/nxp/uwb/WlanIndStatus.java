package nxp.uwb;

/**
 * The WLAN coexistence indication a UWB chip reports: status, slot and duration.
 */
public class WlanIndStatus {
    private final byte status;
    private final int slot;
    private final int duration;

    public WlanIndStatus(byte status, int slot, int duration) {
        this.status = status;
        this.slot = slot;
        this.duration = duration;
    }

    public byte getStatus() {
        return status;
    }

    public int getSlot() {
        return slot;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "WlanIndStatus{" + "status=" + status + ", " + "slot=" + slot + ", " + "duration=" + duration + "}";
    }
}
