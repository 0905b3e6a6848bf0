/*
 * Parses HCI payloads for four built-in AIDs and for any AID whose card config opts in. It reads a
 * 4-byte trade amount, a 4-byte balance and a 6-byte terminal number at default offsets, unless
 * the card config supplies an HCI rule with its own length and offsets.
 */
package com.miui.dalmedor.ixrofen;

import com.miui.dalmedor.entity.CardConfigManager;
import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.terminal.APDUConstants;

public class CityUCardHciHandler extends AbsTransportationEventHandler {

    private static final int LENGTH_HCI_EVENT_DATA = 23;

    @Override
    protected IxroFenInfo doHandleData(String aid, long timeStamp, ByteArray data) {
        int length = data.length();
        int expectLength = LENGTH_HCI_EVENT_DATA;
        int tradeOffset = 1;
        int balanceOffset = 19;
        int terminalOffset = 6;
        CardConfigManager.CardConfig cardConfig = CardConfigManager.getInstance().getCardConfig(aid);
        // A rule replaces all four defaults together; without one, the defaults describe a 23-byte
        // payload.
        if (cardConfig != null && cardConfig.getHCIRule(aid) != null) {
            CardConfigManager.HCIRule hciRule = cardConfig.getHCIRule(aid);
            expectLength = hciRule.getDataLength();
            tradeOffset = hciRule.getTradeAmountOffset();
            balanceOffset = hciRule.getBalanceOffset();
            terminalOffset = hciRule.getTerminalNo();
        }
        // Longer payloads are accepted and shorter ones yield null, which the base class returns
        // without setting data or head AID. With the defaults, the balance spans bytes 19 to 22,
        // the last bytes of a 23-byte payload.
        if (expectLength <= length) {
            ByteArray amountBytes = data.duplicate(tradeOffset, 4);
            ByteArray leftAmountBytes = data.duplicate(balanceOffset, 4);
            IxroFenInfo info = new IxroFenInfo(aid, timeStamp,
                    Coder.bytesToInt(amountBytes.toBytes()),
                    Coder.bytesToInt(leftAmountBytes.toBytes()), false);
            // A rule terminal offset of zero or less skips the terminal number. The default offset
            // 6 reads bytes 6 to 11.
            if (terminalOffset > 0) {
                info.setTerminalNo(Coder.bytesToHexString(data.duplicate(terminalOffset, 6).toBytes()));
            }
            return info;
        } else {
            return null;
        }
    }

    @Override
    public boolean isSupport(byte[] aid, byte[] data) {
        ByteArray byteArray = ByteArray.wrap(aid);
        boolean isSupportCityU = ByteArray.equals(byteArray, APDUConstants.AID_HZT)
                || ByteArray.equals(byteArray, APDUConstants.AID_LNT)
                || ByteArray.equals(byteArray, APDUConstants.AID_SUZHOUTONG)
                || ByteArray.equals(byteArray, APDUConstants.AID_WHT);
        CardConfigManager cm = CardConfigManager.getInstance();
        CardConfigManager.CardConfig cardConfig = cm.getCardConfig(Coder.bytesToHexString(aid));
        // The config check runs even when a built-in AID already matched, and either source is
        // enough.
        return isSupportCityU || (cardConfig != null && cardConfig.isSupportCityUHci(byteArray.toString()));
    }
}
