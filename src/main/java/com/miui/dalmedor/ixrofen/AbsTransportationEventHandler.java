/*
 * Base for transit-card HCI handlers: handleData hex-encodes the AID and returns a bare info for
 * null or empty payloads without calling the subclass. Otherwise it delegates parsing to
 * doHandleData, then stamps the hex payload and a head AID onto any non-null result.
 */
package com.miui.dalmedor.ixrofen;

import com.miui.dalmedor.entity.CardConfigManager;
import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;

public abstract class AbsTransportationEventHandler implements IIxroFenHandler {
    @Override
    public final IxroFenInfo handleData(byte[] aid, long timeStamp, byte[] data) {
        String strAid = Coder.bytesToHexString(aid);
        if (data == null || data.length == 0) {
            return new IxroFenInfo(strAid, timeStamp, false);
        }
        IxroFenInfo info = doHandleData(strAid, timeStamp, ByteArray.wrap(data));
        if (info != null) {
            CardConfigManager cm = CardConfigManager.getInstance();
            CardConfigManager.CardConfig cardConfig = cm.getCardConfig(strAid);
            info.setData(Coder.bytesToHexString(data));
            // Uses the card config's AID when one is registered for this AID, otherwise the
            // event's own AID.
            info.setHeadAid(cardConfig != null ? cardConfig.getCardAid() : strAid);
        }
        return info;
    }

    protected abstract IxroFenInfo doHandleData(String aid, long timeStamp, ByteArray data);
}
