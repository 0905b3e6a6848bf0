package nxp.uwb;

/**
 * The result of the UWB chip's secure-element connectivity test: status and the two timeouts it measured.
 */
public class SeConnectivityStatus {
    private final int status;
    private final int seTimeout;
    private final int seValidationTimeout;

    public SeConnectivityStatus(int status, int seTimeout, int seValidationTimeout) {
        this.status = status;
        this.seTimeout = seTimeout;
        this.seValidationTimeout = seValidationTimeout;
    }

    public int getStatus() {
        return status;
    }

    public int getSeTimeout() {
        return seTimeout;
    }

    public int getSeValidationTimeout() {
        return seValidationTimeout;
    }

    @Override
    public String toString() {
        return "SeConnectivityStatus{" + "status=" + status + ", " + "seTimeout=" + seTimeout + ", " + "seValidationTimeout=" + seValidationTimeout + "}";
    }
}
