package com.dalmedor.smartcard.handler;

import android.nfc.Tag;
import android.os.Bundle;

import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.exception.InvalidTLVException;
import com.dalmedor.smartcard.exception.TagNotFoundException;
import com.dalmedor.smartcard.model.TradeLog;
import com.dalmedor.smartcard.terminal.APDUConstants;
import com.dalmedor.smartcard.terminal.response.ScResponse;
import com.dalmedor.smartcard.tlv.ITLVObject;
import com.dalmedor.smartcard.tlv.ITLVValue;
import com.dalmedor.smartcard.tlv.TLVParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads a contactless bank card (EMV / PBOC): the payment environment (PPSE) names the card's
 * application, whose records give the card number; the transaction log and the application
 * transaction counter come from the card's log records and GET DATA.
 *
 * <p>Result: "card_type" 1, "account_num", "bank_card_type" (1 debit, 2 credit, 4 e-cash),
 * "card_scheme" (1 UnionPay, 2 Visa, 0 other), "atc", "trade_log".
 */
public class BankCardHandler implements ISmartCardHandler {
    private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes(Charset.forName("US-ASCII"));
    // Tried in turn when the card has no payment environment.
    private static final String[] KNOWN_AIDS = {
            "A000000333010101", "A000000333010102", "A000000333010103", "A000000333010106",
            "A0000000031010", "A0000000032010", "A0000000041010"};
    private static final String AID_PREFIX_VISA = "A000000003";
    private static final int MAX_RECORDS = 10;

    @Override
    public Bundle handle(Tag tag) throws IOException {
        return ApduChannel.read(tag, this::read);
    }

    Bundle read(ApduChannel card) throws IOException {
        String aid = null;
        ITLVValue fci = null;
        for (String candidate : candidateAids(card)) {
            ScResponse select = card.send(APDUConstants.selectCommand(Coder.hexStringToBytes(candidate)));
            if (select.isSuccess()) {
                aid = candidate;
                fci = parseQuietly(select.getData());
                break;
            }
        }
        if (aid == null) {
            return null;
        }
        String pan = readCardNumber(card, fci);
        if (pan == null) {
            return null;
        }
        Bundle result = new Bundle();
        result.putBoolean("success", true);
        result.putInt("card_type", 1);
        result.putString("account_num", pan);
        result.putInt("bank_card_type", cardType(aid));
        result.putInt("card_scheme", aid.startsWith(Coder.bytesToHexString(APDUConstants.PBOC_CARD_AID_PREFIX)) ? 1
                : aid.startsWith(AID_PREFIX_VISA) ? 2 : 0);
        byte[] atc = getData(card, 0x9F, 0x36);
        result.putInt("atc", atc == null ? 0 : Coder.bytesToInt(atc));
        result.putParcelableArrayList("trade_log", readLogs(card, fci));
        return result;
    }

    // The applications the payment environment lists, by priority (tag 87, lowest first).
    private List<String> candidateAids(ApduChannel card) throws IOException {
        List<String> aids = new ArrayList<>();
        ScResponse ppse = card.send(APDUConstants.selectCommand(PPSE));
        ITLVValue fci = ppse.isSuccess() ? parseQuietly(ppse.getData()) : null;
        ITLVValue entries = find(fci, "6F", "A5", "BF0C");
        if (entries != null) {
            List<int[]> order = new ArrayList<>();
            for (ITLVObject entry : entries.findTLVList(ByteArray.wrap((byte) 0x61))) {
                ITLVValue app = entry.getValue();
                ITLVValue priority = find(app, "87");
                ITLVValue aid = find(app, "4F");
                if (aid != null) {
                    int p = priority == null ? 0xFF : priority.toBytes().get(0) & 0x0F;
                    int at = 0;
                    while (at < order.size() && order.get(at)[0] <= p) {
                        at++;
                    }
                    order.add(at, new int[]{p});
                    aids.add(at, aid.toString());
                }
            }
        }
        if (aids.isEmpty()) {
            for (String aid : KNOWN_AIDS) {
                aids.add(aid);
            }
        }
        return aids;
    }

    // GET PROCESSING OPTIONS gives the records to read (AFL); the number is tag 5A, or the digits
    // of track 2 (tag 57) before the separator D.
    private String readCardNumber(ApduChannel card, ITLVValue fci) throws IOException {
        byte[] pdol = bytes(find(fci, "6F", "A5", "9F38"));
        ScResponse gpo = card.send(ApduChannel.command(0x80, 0xA8, 0, 0, gpoData(pdol)));
        List<byte[]> records = new ArrayList<>();
        if (gpo.isSuccess()) {
            records.add(gpo.getData().toBytes());
            byte[] afl = afl(gpo.getData());
            for (int i = 0; afl != null && i + 3 < afl.length; i += 4) {
                int sfi = (afl[i] >> 3) & 0x1F;
                for (int rec = afl[i + 1] & 0xFF; rec <= (afl[i + 2] & 0xFF); rec++) {
                    ScResponse r = card.send(ApduChannel.command(0x00, 0xB2, rec, (sfi << 3) | 4, null));
                    if (r.isSuccess()) {
                        records.add(r.getData().toBytes());
                    }
                }
            }
        }
        for (byte[] record : records) {
            String pan = panOf(parseQuietly(ByteArray.wrap(record)));
            if (pan != null) {
                return pan;
            }
        }
        return null;
    }

    private static String panOf(ITLVValue value) {
        if (value == null) {
            return null;
        }
        ITLVValue template = find(value, "70");
        if (template == null) {
            template = find(value, "77");
        }
        ITLVValue in = template == null ? value : template;
        ITLVValue pan = find(in, "5A");
        if (pan != null) {
            return pan.toString().replace("F", "");
        }
        ITLVValue track2 = find(in, "57");
        if (track2 != null) {
            String digits = track2.toString();
            int sep = digits.indexOf('D');
            return sep > 0 ? digits.substring(0, sep) : null;
        }
        return null;
    }

    // Format 2 (77) holds the AFL under 94; format 1 (80) is the AIP (2 bytes) then the AFL.
    private static byte[] afl(ByteArray gpo) {
        ITLVValue value = parseQuietly(gpo);
        byte[] afl = bytes(find(value, "77", "94"));
        if (afl == null) {
            byte[] format1 = bytes(find(value, "80"));
            if (format1 != null && format1.length > 2) {
                afl = new byte[format1.length - 2];
                System.arraycopy(format1, 2, afl, 0, afl.length);
            }
        }
        return afl;
    }

    // The PDOL filled as a contactless reader would fill it for a balance read: zeros, except
    // the reader's capabilities, CNY, China, today and a nonce.
    private static byte[] gpoData(byte[] pdol) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        String today = new SimpleDateFormat("yyMMdd", Locale.ROOT).format(new Date());
        int i = 0;
        while (pdol != null && i < pdol.length) {
            int tagStart = i;
            if ((pdol[i++] & 0x1F) == 0x1F) {
                while (i < pdol.length && (pdol[i++] & 0x80) != 0) {
                    // further tag bytes
                }
            }
            if (i >= pdol.length) {
                break;
            }
            String tag = Coder.bytesToHexString(Arrays.copyOfRange(pdol, tagStart, i));
            int length = pdol[i++] & 0xFF;
            byte[] value = new byte[length];
            byte[] known = null;
            switch (tag) {
                case "9F66":
                    known = Coder.hexStringToBytes("28000000");
                    break;
                case "5F2A":
                case "9F1A":
                    known = Coder.hexStringToBytes("0156");
                    break;
                case "9A":
                    known = Coder.hexStringToBytes(today);
                    break;
                case "9F37":
                    known = Coder.hexStringToBytes(Integer.toHexString((int) (System.nanoTime() | 0x10000000)));
                    break;
                default:
                    break;
            }
            if (known != null) {
                System.arraycopy(known, 0, value, Math.max(0, length - known.length),
                        Math.min(length, known.length));
            }
            data.write(value, 0, value.length);
        }
        byte[] fields = data.toByteArray();
        byte[] out = new byte[fields.length + 2];
        out[0] = (byte) 0x83;
        out[1] = (byte) fields.length;
        System.arraycopy(fields, 0, out, 2, fields.length);
        return out;
    }

    // The log entry (9F4D: SFI, count) names the log records; their layout is the log format
    // (GET DATA 9F4F), a list of tags and lengths.
    private ArrayList<TradeLog> readLogs(ApduChannel card, ITLVValue fci) throws IOException {
        ArrayList<TradeLog> logs = new ArrayList<>();
        byte[] entry = bytes(find(fci, "6F", "A5", "BF0C", "9F4D"));
        byte[] format = getData(card, 0x9F, 0x4F);
        if (entry == null || entry.length < 2 || format == null) {
            return logs;
        }
        for (int rec = 1; rec <= Math.min(entry[1] & 0xFF, MAX_RECORDS); rec++) {
            ScResponse r = card.send(ApduChannel.command(0x00, 0xB2, rec, ((entry[0] & 0x1F) << 3) | 4, null));
            if (!r.isSuccess()) {
                break;
            }
            TradeLog log = logOf(format, r.getData().toBytes(), rec);
            if (log != null) {
                logs.add(log);
            }
        }
        return logs;
    }

    private static TradeLog logOf(byte[] format, byte[] record, int index) {
        String date = null;
        String time = null;
        int amount = 0;
        int currency = 1;
        int type = TradeLog.TRADE_TYPE_CONSUME;
        String merchant = null;
        int pos = 0;
        int i = 0;
        while (i < format.length) {
            int tagStart = i;
            if ((format[i++] & 0x1F) == 0x1F) {
                while (i < format.length && (format[i++] & 0x80) != 0) {
                    // further tag bytes
                }
            }
            if (i >= format.length) {
                break;
            }
            String tag = Coder.bytesToHexString(Arrays.copyOfRange(format, tagStart, i));
            int length = format[i++] & 0xFF;
            if (pos + length > record.length) {
                return null;
            }
            switch (tag) {
                case "9A":
                    date = "20" + Coder.bytesToHexString(Arrays.copyOfRange(record, pos, pos + length));
                    break;
                case "9F21":
                    time = Coder.bytesToHexString(Arrays.copyOfRange(record, pos, pos + length));
                    break;
                case "9F02":
                    amount = (int) Math.max(0, ApduChannel.bcd(record, pos, length));
                    break;
                case "5F2A":
                    currency = currencyCode((int) ApduChannel.bcd(record, pos, length));
                    break;
                case "9C":
                    type = tradeType(record[pos]);
                    break;
                case "9F4E":
                    merchant = new String(record, pos, length, Charset.forName("GBK")).trim();
                    break;
                default:
                    break;
            }
            pos += length;
        }
        TradeLog log = new TradeLog(index, type, date, time, amount);
        log.setCurCode(currency);
        log.setBusinessName(merchant);
        return log;
    }

    // Transaction type (tag 9C) as the screens number them.
    private static int tradeType(byte type) {
        switch (type & 0xFF) {
            case 0x01:
                return TradeLog.TRADE_TYPE_WITHDRAW;
            case 0x31:
                return TradeLog.TRADE_TYPE_QUERY_BALANCE;
            case 0x60:
                return TradeLog.TRADE_TYPE_RECHARGE;
            case 0x63:
                return TradeLog.TRADE_TYPE_DEPOSIT_E_CASH;
            case 0x21:
            case 0x22:
                return TradeLog.TRADE_TYPE_DEPOSIT;
            default:
                return TradeLog.TRADE_TYPE_CONSUME;
        }
    }

    // ISO 4217 numeric codes as the screens number currencies; others count as CNY.
    private static int currencyCode(int iso) {
        switch (iso) {
            case 344:
                return 2;
            case 356:
                return 3;
            case 392:
                return 4;
            case 410:
                return 5;
            case 446:
                return 6;
            case 702:
                return 7;
            case 458:
                return 8;
            case 840:
                return 9;
            case 901:
                return 10;
            default:
                return 1;
        }
    }

    // PBOC applications end in 01 debit, 02/03 credit, 06 e-cash; others read as debit.
    private static int cardType(String aid) {
        if (aid.length() == 16 && aid.startsWith(Coder.bytesToHexString(APDUConstants.PBOC_CARD_AID_PREFIX))) {
            switch (aid.substring(14)) {
                case "02":
                case "03":
                    return 2;
                case "06":
                    return 4;
                default:
                    return 1;
            }
        }
        return 1;
    }

    private static byte[] getData(ApduChannel card, int p1, int p2) throws IOException {
        ScResponse r = card.send(ApduChannel.command(0x80, 0xCA, p1, p2, null));
        if (!r.isSuccess()) {
            return null;
        }
        ITLVValue value = parseQuietly(r.getData());
        return bytes(find(value, Coder.bytesToHexString((byte) p1, (byte) p2)));
    }

    static ITLVValue parseQuietly(ByteArray data) {
        try {
            return TLVParser.parseTLVValue(data);
        } catch (InvalidTLVException e) {
            return null;
        }
    }

    // The value under the path of tags, or null.
    static ITLVValue find(ITLVValue value, String... path) {
        for (String tag : path) {
            if (value == null) {
                return null;
            }
            try {
                value = value.findTLV(Coder.hexStringToBytes(tag)).getValue();
            } catch (TagNotFoundException e) {
                return null;
            }
        }
        return value;
    }

    static byte[] bytes(ITLVValue value) {
        return value == null ? null : value.toBytes().toBytes();
    }
}
