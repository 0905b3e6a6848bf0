/*
 * Wraps the undecoded SR RX notification payload as a whole and prints it as hex for logging.
 */
package uwb.core;

import nxp.uwb.ByteUtils;

public class SrRxDataEvent {
    private byte[] psduData;

    public SrRxDataEvent(byte[] psduData) {
        this.psduData = psduData;
    }

    @Override
    public String toString() {
        return " UwbTestSrRxDataEvent { "
                + ", TestSrRxDataEvent = "
                + ByteUtils.bytesToHex(psduData)
                + "}";
    }
}
