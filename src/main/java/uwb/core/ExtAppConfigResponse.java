package uwb.core;

/**
 * Decoded PER RX test notification: status, the packet counts of the test and the optional vendor
 * block. Fields are set only in the constructor and read only by toString.
 */
public class ExtAppConfigResponse {
    private final int status;
    private final long[] counts;
    private final RfVendorData vendorData;

    /**
     * The counts are, in order: attempts, acquisition detections, acquisition rejects, RX failures,
     * sync CIR ready, SFD failures, SFD found, PHR decode errors, PHR bit errors, PSDU decode
     * errors, PSDU bit errors, STS found, EOF; vendorData is null when no vendor block of type 0
     * was present.
     */
    public ExtAppConfigResponse(int status, long attempts, long acqDetect, long acqReject, long rxFail,
                                long syncCirReady, long sfdFail, long sfdFound, long phrDecError,
                                long phrBitError, long psduDecError, long psduBitError, long stsFound,
                                long eof, RfVendorData vendorData) {
        this.status = status;
        this.counts = new long[]{attempts, acqDetect, acqReject, rxFail, syncCirReady, sfdFail, sfdFound,
                phrDecError, phrBitError, psduDecError, psduBitError, stsFound, eof};
        this.vendorData = vendorData;
    }

    @Override
    public String toString() {
        return " UwbTestPerRxDataEvent { Status = " + status + ", Counts = " + java.util.Arrays.toString(counts)
                + ", VendorData = " + vendorData + " }";
    }
}
