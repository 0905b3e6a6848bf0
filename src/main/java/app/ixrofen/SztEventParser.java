/*
 * Parses events for cards whose primary AID equals the SZT constant, choosing field offsets by
 * payload length and returning a record with timestamp, amount, alarm validity and hex card index.
 */
package app.ixrofen;

import com.miui.dalmedor.ixrofen.IxroFenInfo;
import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.terminal.APDUConstants;

public class SztEventParser extends CardEventParser {

    @Override
    public boolean matchesAid(byte[] smartCardAid, byte[] secondaryCardAid) {
        return ByteArray.equals(ByteArray.wrap(smartCardAid), APDUConstants.AID_SZT);
    }

    @Override
    protected IxroFenInfo parseEvent(String eventName, long pendingIntentToken, ByteArray eventData) {
        ByteArray timestamp = ByteArray.EMPTY;
        ByteArray onRechargeMoneyUnsigned = ByteArray.EMPTY;
        ByteArray cardIdIndex = ByteArray.EMPTY;
        boolean isValidAlarm = true;

        int dataLength = eventData.length();

        // Payloads of 23 or more bytes give the timestamp at offset 1 and the amount at 19, with
        // no card index; a 17-byte payload places them at 3 and 7, with a 6-byte card index at 11
        // and a flag byte at 1; any other length leaves every field empty.
        if (23 <= dataLength) {
            timestamp = eventData.duplicate(1, 4);
            onRechargeMoneyUnsigned = eventData.duplicate(19, 4);
        } else if (17 == dataLength) {
            timestamp = eventData.duplicate(3, 4);
            onRechargeMoneyUnsigned = eventData.duplicate(7, 4);
            cardIdIndex = eventData.duplicate(11, 6);
            // 标志字节为0时不计算金额
            ByteArray alarmState = eventData.duplicate(1, 1);
            // A zero flag marks the alarm invalid, which keeps the amount at 0 below.
            if (ByteArray.equals(ByteArray.wrap((byte) 0), alarmState)) {
                isValidAlarm = false;
            }
        }

        int onRechargeMoney = 0;
        if (isValidAlarm) {
            // Subtracting Integer.MIN_VALUE flips the top bit in wrapping int math: a decoded
            // -2147483548 gives 100, while a decoded 100 gives -2147483548.
            onRechargeMoney = Coder.bytesToInt(onRechargeMoneyUnsigned.toBytes()) - Integer.MIN_VALUE;
        }

        // Argument order differs from SptcEventParser: the timestamp goes third and the amount
        // fourth.
        IxroFenInfo SZTInfo = new IxroFenInfo(eventName, pendingIntentToken, Coder.bytesToInt(
                timestamp.toBytes()), onRechargeMoney, false);
        SZTInfo.setValidAlarm(isValidAlarm);
        // For lengths other than 17 the index is hex-encoded from an empty array.
        SZTInfo.setCardIdIndex(Coder.bytesToHexString(cardIdIndex.toBytes()));
        return SZTInfo;
    }

}
