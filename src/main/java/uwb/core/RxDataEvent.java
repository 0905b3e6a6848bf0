/*
 * Holds the values decoded from one RX test notification, for delivery to a session listener and
 * for logging. handleRxTestData builds it, and toString is its only reader.
 */
package uwb.core;

import nxp.uwb.ByteUtils;

public class RxDataEvent {
    private int status;
    /**
     * 3-byte unsigned integer part of the RX-done timestamp; the fraction beside it is a separate
     * 2-byte little-endian value.
     */
    private long rxDoneTsInt;
    private int rxDoneTsFrac;
    private float aoaAzimuth;
    private float aoaElevation;
    /**
     * Read as one unsigned byte, so it ranges from 0 to 255.
     */
    private int toaGap;
    private int phr;
    private byte[] psduData;
    /**
     * Its CFO estimate stays 0 because the RX handler reads no CFO field after the vendor block;
     * it is null when no vendor block of type 0 was sent.
     */
    private RfVendorData vendorData;

    public RxDataEvent(
            int status,
            long rxDoneTsInt,
            int rxDoneTsFrac,
            float aoaAzimuth,
            float aoaElevation,
            int toaGap,
            int phr,
            byte[] psduData,
            RfVendorData vendorData) {
        this.status = status;
        this.rxDoneTsInt = rxDoneTsInt;
        this.rxDoneTsFrac = rxDoneTsFrac;
        this.aoaAzimuth = aoaAzimuth;
        this.aoaElevation = aoaElevation;
        this.toaGap = toaGap;
        this.phr = phr;
        this.psduData = psduData;
        this.vendorData = vendorData;
    }

    @Override
    public String toString() {
        return " UwbTestRxDataEvent { Status = "
                + status
                + ", RxDoneTsInt = "
                + rxDoneTsInt
                + ", RxDoneTsFrac = "
                + rxDoneTsFrac
                + ", AoaAzimuth = "
                + aoaAzimuth
                + ", AoaElevation = "
                + aoaElevation
                + ", ToaGap = "
                + toaGap
                + ", Phr = "
                + phr
                + ", PsduData = "
                + ByteUtils.bytesToHex(psduData)
                + ", UwbTestRfVendorData = "
                + vendorData
                + "}";
    }
}
