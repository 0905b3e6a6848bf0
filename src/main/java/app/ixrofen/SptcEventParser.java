/*
 * Parses events for cards whose primary AID equals the SPTC constant, taking an amount and a
 * balance from fixed offsets of the event payload.
 */
package app.ixrofen;

import com.miui.dalmedor.ixrofen.IxroFenInfo;
import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.terminal.APDUConstants;

/**
 *  公交卡
 */
public class SptcEventParser extends CardEventParser {

    @Override
    public boolean matchesAid(byte[] smartCardAid, byte[] secondaryCardAid) {
        // Only the primary AID is compared; the secondary AID is never read.
        return ByteArray.equals(ByteArray.wrap(smartCardAid), APDUConstants.AID_SPTC);
    }

    @Override
    protected IxroFenInfo parseEvent(String eventName, long pendingIntentToken, ByteArray eventData) {
        ByteArray balanceData = eventData.duplicate(4, 4);
        ByteArray onRechargeMoneyUnsigned = eventData.duplicate(0, 4);
        // Bytes 0 to 3 hold the raw amount, which is lowered by a fixed 800, so a decoded 1000
        // gives 200; bytes 4 to 7 hold the balance, passed on unchanged.
        int onRechargeMoney = Coder.bytesToInt(onRechargeMoneyUnsigned.toBytes()) - 800;
        return new IxroFenInfo(eventName, pendingIntentToken, onRechargeMoney,
                Coder.bytesToInt(balanceData.toBytes()), false);
    }

}
