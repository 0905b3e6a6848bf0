/*
 * Reports a station status for the one-day and three-day pass AIDs by mapping the first payload
 * byte to a code. 0x01 gives 0, 0x10 gives 1, 0xFF gives 2, and any other byte gives -1.
 */
package com.miui.dalmedor.ixrofen;

import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.terminal.APDUConstants;

public class TicketIxroFenHandler extends AbsTransportationEventHandler {
    private static final byte STATION_STATUS_IN = 0x01;
    private static final byte STATION_STATUS_OUT = 0x10;
    /**
     * The cast is needed because 0xFF is outside byte range. As a byte it equals -1, which is what
     * data.get(0) yields for 0xFF.
     */
    private static final byte STATION_STATUS_REFUSED = (byte) 0xFF;
    @Override
    protected IxroFenInfo doHandleData(String aid, long timeStamp, ByteArray data) {
        // Base handleData rejects empty payloads before this runs, so index 0 exists.
        byte status = data.get(0);
        // Stays -1 when the status byte matches none of the three cases.
        int value = -1;
        switch (status) {
            case STATION_STATUS_IN:
                value = 0;
                break;
            case STATION_STATUS_OUT: {
                value = 1;
                break;
            }
            case STATION_STATUS_REFUSED: {
                value = 2;
                break;
            }
            default:
                break;
        }

        return new IxroFenInfo(aid, timeStamp, value);
    }

    @Override
    public boolean isSupport(byte[] aid, byte[] data) {
        ByteArray byteArray = ByteArray.wrap(aid);
        return ByteArray.equals(byteArray, APDUConstants.AID_ST_ONE_DAY_PASS)
                || ByteArray.equals(byteArray, APDUConstants.AID_ST_THREE_DAY_PASS);
    }
}
