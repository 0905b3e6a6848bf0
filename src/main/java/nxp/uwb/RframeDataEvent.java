/*
 * Holds one Rframe notification: a session handle, a sequence number, transmit antenna info and an
 * array of per-frame measurements, all printed as text for logs.
 */
package nxp.uwb;

import java.util.Arrays;

public class RframeDataEvent {
    private long sessionHandle;
    private long sequenceNum;
    private int txAntennaInfo;
    private int noOfRframeMeasures;
    private RframeMeasurement[] rframeMeasures;

    /**
     * Stores the array as given. The count is kept separately and is not checked against the
     * array's length.
     */
    public RframeDataEvent(long sessionHandle, long sequenceNum, int txAntennaInfo, int noOfRframeMeasures, RframeMeasurement[] rframeMeasures) {
        this.sessionHandle = sessionHandle;
        this.sequenceNum = sequenceNum;
        this.txAntennaInfo = txAntennaInfo;
        this.noOfRframeMeasures = noOfRframeMeasures;
        this.rframeMeasures = rframeMeasures;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each RframeMeasurement through its own toString, or prints null
        // for a null array.
        return "NxpUwbRframeDataEvent "  + "{" +
                " , SessionHandle = " + sessionHandle +
                ", SequenceNum = " + sequenceNum +
                ", TxAntennaInfo = " + txAntennaInfo +
                ", NoOfrframeMeasures = " + noOfRframeMeasures +
                ", RframeMeasures = " + Arrays.toString(rframeMeasures) +
                "}";
    }
}
