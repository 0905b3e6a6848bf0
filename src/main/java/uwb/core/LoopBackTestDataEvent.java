/*
 * Holds the values decoded from one loopback test notification so they can be handed to a session
 * listener and logged. handleLoopBackTestData fills it, and after construction only toString reads
 * it.
 */
package uwb.core;

import nxp.uwb.ByteUtils;

public class LoopBackTestDataEvent {
    private int status;
    /**
     * Integer part of the TX timestamp, read as a 3-byte unsigned value, so it fits well inside a
     * long.
     */
    private long txtsInt;
    private int txtsFrac;
    private long rxtsInt;
    private int rxtsFrac;
    /**
     * Both angles arrive as signed 16-bit fixed-point words and are converted by fixedPointToFloat
     * with 9 and 7.
     */
    private float aoaAzimuth;
    private float aoaElevation;
    private int phr;
    private byte[] psduData;
    /**
     * Null when the payload had no vendor block or its vendor type was not 0.
     */
    private RfVendorData vendorData;

    public LoopBackTestDataEvent(int status,
            long txtsInt,
            int txtsFrac,
            long rxtsInt,
            int rxtsFrac,
            float aoaAzimuth,
            float aoaElevation,
            int phr,
            byte[] psduData,
            RfVendorData vendorData) {
        this.status = status;
        this.txtsInt = txtsInt;
        this.txtsFrac = txtsFrac;
        this.rxtsInt = rxtsInt;
        this.rxtsFrac = rxtsFrac;
        this.aoaAzimuth = aoaAzimuth;
        this.aoaElevation = aoaElevation;
        this.phr = phr;
        // Keeps the caller's array itself, so later changes to it appear in toString.
        this.psduData = psduData;
        this.vendorData = vendorData;
    }

    @Override
    public String toString() {
        return " UwbTestLoopBackTestDataEvent {  Status = "
                + status
                + ", TxtsInt = "
                + txtsInt
                + ", TxtsFrac = "
                + txtsFrac
                + ", RxtsInt = "
                + rxtsInt
                + ", RxtsFrac = "
                + rxtsFrac
                + ", AoaAzimuth = "
                + aoaAzimuth
                + ", AoaElevation = "
                + aoaElevation
                + ", Phr = "
                + phr
                + ", PsduData = "
                + ByteUtils.bytesToHex(psduData)
                + ", UwbTestRfVendorData = "
                + vendorData
                + "}";
    }
}
