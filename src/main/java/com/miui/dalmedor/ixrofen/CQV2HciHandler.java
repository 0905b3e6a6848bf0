/*
 * Parses HCI payloads of exactly 24 bytes for the AID held in the AID constant: a 4-byte
 * transaction amount at offset 2, a 6-byte terminal number at offset 7 and a 4-byte balance at
 * offset 20.
 */
package com.miui.dalmedor.ixrofen;

import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;

public class CQV2HciHandler extends AbsTransportationEventHandler {
    private static final ByteArray AID = ByteArray.wrap(new byte[]{});

    @Override
    protected IxroFenInfo doHandleData(String aid, long timeStamp, ByteArray data) {
        ByteArray transaction = data.duplicate(2, 4);
        ByteArray balance = data.duplicate(20, 4);
        ByteArray terminal = data.duplicate(7, 6);
        IxroFenInfo info = new IxroFenInfo(aid, timeStamp,
                Coder.bytesToInt(transaction.toBytes()), Coder.bytesToInt(balance.toBytes()), false);
        info.setTerminalNo(Coder.bytesToHexString(terminal.toBytes()));
        return info;
    }

    @Override
    public boolean isSupport(byte[] aid, byte[] data) {
        int dataLength = data == null ? 0 : data.length;
        ByteArray byteArray = ByteArray.wrap(aid);
        // The exact length of 24 matches the end of the last field, since the balance occupies
        // bytes 20 to 23.
        return ByteArray.equals(byteArray, AID) && dataLength == 24;
    }
}
