/*
 * Holds one ranging notification that carries either two-way measurements or one-way AoA
 * measurements, depending on which constructor builds it. The header fields are common to both,
 * and each constructor leaves the other form's measurement fields null. toString picks its layout
 * from rangingMeasuresType, so the type passed in has to match the constructor used.
 */
package nxp.uwb;

import java.util.Arrays;

public class RangingDataEvent {
    private long sequenceCounter;
    private long sessionId;
    private int rcrIndication;
    private long currRangingInterval;
    private int rangingMeasuresType;
    private int macAddressMode;
    private long husPrimarySessionId;
    private int  noOfRangingMeasures;
    private TwoWayMeasurementData[] rangingTwoWayMeasures;
    private TwrVendorData twrVendorData;
    private OwrAoaMeasurementData owrAoaMeasures;
    private OwrAoaVendorData owrAoaVendorData;

    /**
     * Two-way form. It keeps the measurement array and vendor data as given, without copying, and
     * leaves the one-way fields null.
     */
    public RangingDataEvent(long sequenceCounter, long sessionId,
                       int rcrIndication, long currRangingInterval, int rangingMeasuresType,
                       int macAddressMode, long husPrimarySessionId, int noOfRangingMeasures, TwoWayMeasurementData[] rangingTwoWayMeasures, TwrVendorData twrVendorData) {
        this.sequenceCounter = sequenceCounter;
        this.sessionId = sessionId;
        this.rcrIndication = rcrIndication;
        this.currRangingInterval = currRangingInterval;
        this.rangingMeasuresType = rangingMeasuresType;
        this.macAddressMode = macAddressMode;
        this.husPrimarySessionId = husPrimarySessionId;
        this.noOfRangingMeasures = noOfRangingMeasures;
        this.rangingTwoWayMeasures = rangingTwoWayMeasures;
        this.twrVendorData = twrVendorData;

    }

    /**
     * One-way AoA form. The two-way array and its vendor data stay null.
     */
    public RangingDataEvent(long sequenceCounter, long sessionId,
                            int rcrIndication, long currRangingInterval, int rangingMeasuresType,
                            int macAddressMode, long husPrimarySessionId, int noOfRangingMeasures,
                            OwrAoaMeasurementData owrAoaMeasures, OwrAoaVendorData owrAoaVendorData)   {
        this.sequenceCounter = sequenceCounter;
        this.sessionId = sessionId;
        this.rcrIndication = rcrIndication;
        this.currRangingInterval = currRangingInterval;
        this.rangingMeasuresType = rangingMeasuresType;
        this.macAddressMode = macAddressMode;
        this.husPrimarySessionId = husPrimarySessionId;
        this.noOfRangingMeasures = noOfRangingMeasures;
        this.owrAoaMeasures = owrAoaMeasures;
        this.owrAoaVendorData = owrAoaVendorData;
    }
    @Override
    public String toString() {
        // DEFAULT_VALUE prints the two-way fields, ALT_VALUE prints the one-way fields, and any
        // other type prints only a fixed message. An event built with the one-way constructor but
        // typed DEFAULT_VALUE prints null measures. The reverse case throws NullPointerException
        // at owrAoaMeasures.toString().
        if (rangingMeasuresType == UwbConstants.DEFAULT_VALUE) {
            return "NxpUwbRangingDataEvent " +
                    "{ " +
                    " SeqCounter = " + sequenceCounter+
                    ", SessionId = " + sessionId +
                    ", RcrIndication = " + rcrIndication +
                    ", CurrRangingInterval = " + currRangingInterval +
                    ", RangingMeasuresType = " + rangingMeasuresType +
                    ", MacAddressMode = " + macAddressMode +
                    ", HusPrimarySessionId = " + husPrimarySessionId +
                    ", NoOfRangingMeasures = " + noOfRangingMeasures +
                    ", RangingTwoWayMeasures = " + Arrays.toString(rangingTwoWayMeasures) +
                    ", NxpUwbTwrVendorData = " + twrVendorData +
                    "}";
        } else if (rangingMeasuresType == UwbConstants.ALT_VALUE) {
            return "NxpUwbRangingDataEvent " +
                    "{ " +
                    " SeqCounter = " + sequenceCounter+
                    ", SessionId = " + sessionId +
                    ", RcrIndication = " + rcrIndication +
                    ", CurrRangingInterval = " + currRangingInterval +
                    ", RangingMeasuresType = " + rangingMeasuresType +
                    ", MacAddressMode = " + macAddressMode +
                    ", HusPrimarySessionId = " + husPrimarySessionId +
                    ", NoOfRangingMeasures = " + noOfRangingMeasures +
                    ", RangingOwrAoaMeasures = " + owrAoaMeasures.toString() +
                    ", NxpUwbOwrAoaVendorData = " + owrAoaVendorData +
                    "}";
        } else {
            return "not supported Range types";
        }
     }
}
