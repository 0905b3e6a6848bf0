package nxp.uwb;

/**
 * The WLAN/UWB coexistence indication: status and its value.
 */
public class WlanUwbIndStatus {
    private final byte status;
    private final int value;

    public WlanUwbIndStatus(byte status, int value) {
        this.status = status;
        this.value = value;
    }

    public byte getStatus() {
        return status;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "WlanUwbIndStatus{" + "status=" + status + ", " + "value=" + value + "}";
    }
}
