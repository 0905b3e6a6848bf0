package com.dalmedor.smartcard.handler;

import android.nfc.Tag;
import android.os.Bundle;

import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.model.TradeLog;
import com.dalmedor.smartcard.terminal.APDUConstants;
import com.dalmedor.smartcard.terminal.IScTerminal;
import com.dalmedor.smartcard.terminal.response.ScResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a transit card (PBOC electronic purse, as city cards keep it): the applet is found by
 * its AID; file 15 holds the card number and validity, GET BALANCE the balance in cents, and file
 * 18 the last transactions (23-byte records).
 *
 * <p>Result: "card_type" 2, "card_id" (the card's type code, from a tag), "account_num", "e_balance",
 * "valid_start", "valid_end" (yyyyMMdd), "atc", "trade_log".
 */
public class TransCardHandler implements ISmartCardHandler {
    private static final Map<ByteArray, String> CARD_CODES = new LinkedHashMap<>();
    private static final int MAX_RECORDS = 10;
    private static final int RECORD_LENGTH = 23;

    static {
        CARD_CODES.put(APDUConstants.AID_SZT, "SZT");
        CARD_CODES.put(APDUConstants.AID_SPTC, "SPTC");
        CARD_CODES.put(APDUConstants.AID_LNT, "LNT");
        CARD_CODES.put(APDUConstants.AID_HZT, "HZT");
        CARD_CODES.put(APDUConstants.AID_SUZHOUTONG, "SUZHOUTONG");
        CARD_CODES.put(APDUConstants.AID_WHT, "WHT");
    }

    @Override
    public Bundle handle(Tag tag) throws IOException {
        return ApduChannel.read(tag, this::read);
    }

    Bundle read(ApduChannel card) throws IOException {
        String cardCode = null;
        for (Map.Entry<ByteArray, String> entry : CARD_CODES.entrySet()) {
            if (card.send(APDUConstants.selectCommand(entry.getKey().toBytes())).isSuccess()) {
                cardCode = entry.getValue();
                break;
            }
        }
        if (cardCode == null) {
            return null;
        }
        Bundle result = new Bundle();
        result.putString("card_id", cardCode);
        readPurse(card, result);
        return result;
    }

    /**
     * Reads the transit card whose applet has this AID on the secure element behind the terminal:
     * the same data as from a tag, without "card_id". Null when the element has no such applet.
     */
    public Bundle read(IScTerminal terminal, byte[] aid) throws IOException, InterruptedException {
        terminal.open();
        try {
            ApduChannel card = new ApduChannel(terminal);
            if (!card.send(APDUConstants.selectCommand(aid)).isSuccess()) {
                return null;
            }
            Bundle result = new Bundle();
            readPurse(card, result);
            return result;
        } finally {
            terminal.close();
        }
    }

    // The selected purse: its number and validity, balance and last transactions.
    private void readPurse(ApduChannel card, Bundle result) throws IOException {
        result.putBoolean("success", true);
        result.putInt("card_type", 2);

        // File 15: issuer (8), type (1), version (1), network (2), card number (10, BCD),
        // valid from (4, yyyyMMdd), valid to (4).
        ScResponse info = card.send(ApduChannel.command(0x00, 0xB0, 0x95, 0x00, null));
        byte[] data = info.getData().toBytes();
        if (info.isSuccess() && data.length >= 30) {
            result.putString("account_num", trimZeros(hex(data, 12, 10)));
            result.putString("valid_start", hex(data, 22, 4));
            result.putString("valid_end", hex(data, 26, 4));
        }

        // GET BALANCE of the purse; -999 tells the screen the card gave none.
        ScResponse balance = card.send(new byte[]{(byte) 0x80, 0x5C, 0x00, 0x02, 0x04});
        result.putInt("e_balance", balance.isSuccess() && balance.getData().length() == 4
                ? Coder.bytesToInt(balance.getData().toBytes()) : -999);

        ArrayList<TradeLog> logs = new ArrayList<>();
        int atc = 0;
        for (int rec = 1; rec <= MAX_RECORDS; rec++) {
            ScResponse r = card.send(ApduChannel.command(0x00, 0xB2, rec, (0x18 << 3) | 4, null));
            byte[] record = r.getData().toBytes();
            if (!r.isSuccess() || record.length < RECORD_LENGTH) {
                break;
            }
            // ATC (2), overdraft (3), amount (4), type (1), terminal (6), date (4), time (3).
            int recordAtc = ((record[0] & 0xFF) << 8) | (record[1] & 0xFF);
            if (recordAtc == 0 && Coder.bytesToInt(record[5], record[6], record[7], record[8]) == 0) {
                continue;
            }
            atc = Math.max(atc, recordAtc);
            int type = record[9] == 0x01 || record[9] == 0x02 ? TradeLog.TRADE_TYPE_RECHARGE : TradeLog.TRADE_TYPE_CONSUME;
            logs.add(new TradeLog(recordAtc, type, hex(record, 16, 4), hex(record, 20, 3),
                    Coder.bytesToInt(record[5], record[6], record[7], record[8])));
        }
        result.putInt("atc", atc);
        result.putParcelableArrayList("trade_log", logs);
    }

    private static String hex(byte[] bytes, int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(bytes, offset, part, 0, length);
        return Coder.bytesToHexString(part);
    }

    private static String trimZeros(String digits) {
        int i = 0;
        while (i < digits.length() - 1 && digits.charAt(i) == '0') {
            i++;
        }
        return digits.substring(i);
    }
}
