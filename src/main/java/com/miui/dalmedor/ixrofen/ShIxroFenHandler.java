/*
 * Parses payloads for the SPTC AID, reading a 4-byte balance at offset 0 and a 4-byte transaction
 * amount at offset 4. isSupport accepts any payload length.
 */
package com.miui.dalmedor.ixrofen;

import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.terminal.APDUConstants;

public class ShIxroFenHandler extends AbsTransportationEventHandler {
    @Override
    protected IxroFenInfo doHandleData(String aid, long timeStamp, ByteArray data) {
        ByteArray transaction = data.duplicate(4, 4);
        ByteArray balance = data.duplicate(0, 4);
        return new IxroFenInfo(aid, timeStamp,
                Coder.bytesToInt(transaction.toBytes()), Coder.bytesToInt(balance.toBytes()) - 800, false);
    }

    @Override
    public boolean isSupport(byte[] aid, byte[] data) {
        return ByteArray.equals(ByteArray.wrap(aid), APDUConstants.AID_SPTC);
    }
}
