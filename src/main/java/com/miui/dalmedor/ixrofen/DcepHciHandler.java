/*
 * Turns HCI data from two AIDs into IxroFenInfo results of the DCEP event type. matchesAid accepts
 * the account-mode AID with data starting 0A, or the AID held in dcepAid with data starting 01, 02
 * or 0A, and handleData repeats these checks in its own branches. Account-mode data gives a
 * success result only when its TLV value is 9000. 0A data on the other AID maps its status through
 * statusDescriptions to description strings, while 01 and 02 data carry amount, time and balance
 * TLVs. TLV failures are logged and give null.
 */
package com.miui.dalmedor.ixrofen;

import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ResourceUtils;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.DateUtils;
import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.exception.InvalidTLVException;
import com.dalmedor.smartcard.exception.TagNotFoundException;
import com.dalmedor.smartcard.terminal.APDUConstants;
import com.dalmedor.smartcard.tlv.ITLVValue;
import com.dalmedor.smartcard.tlv.TLVParser;

import java.util.HashMap;
import java.util.Map;

import app.ixrofen.HciHandler;

public class DcepHciHandler implements HciHandler {
    private static final ByteArray dcepAid = ByteArray.wrap(new byte[]{(byte) 0xA0,
            0x00, 0x00, 0x00, 0x44, 0x43, 0x45, 0x50});
    /**
     * Keys are status values compared with the TLV value text. Each array holds the resource name
     * of the main description, then that of the sub description, and several codes share one pair.
     */
    private static Map<String, String[]> statusDescriptions = new HashMap<>();

    static {
        statusDescriptions.put("9302", new String[]{"dcep_hci_trade_status_fail",
                "dcep_hci_tip_paying_not_enough"});
        statusDescriptions.put("9304", new String[]{"dcep_hci_trade_status_fail",
                "dcep_hci_tip_more_than_three"});
        statusDescriptions.put("9401", new String[]{"dcep_hci_trade_status_balance_not_enough",
                "dcep_hci_tip_balance_not_enough"});
        statusDescriptions.put("9402", new String[]{"dcep_hci_trade_status_balance_not_enough",
                "dcep_hci_tip_balance_not_enough"});
        statusDescriptions.put("9403", new String[]{"dcep_hci_trade_status_balance_not_enough",
                "dcep_hci_tip_balance_not_enough"});
        statusDescriptions.put("9404", new String[]{"dcep_hci_trade_status_balance_limited",
                "dcep_hci_tip_balance_limited"});
        statusDescriptions.put("9405", new String[]{"dcep_hci_trade_status_balance_limited",
                "dcep_hci_tip_balance_limited"});
        statusDescriptions.put("9406", new String[]{"dcep_hci_trade_status_balance_limited",
                "dcep_hci_tip_balance_limited"});
    }

    /**
     * The tag is given as hex text. A missing tag throws TagNotFoundException, which handleData
     * catches and turns into null.
     */
    private byte[] findTlvBytes(ITLVValue value, String tagHex) throws TagNotFoundException{
        ByteArray tag = ByteArray.wrap(Coder.hexStringToBytes(tagHex));
        return value.findTLV(tag).getValue().toBytes().toBytes();
    }

    @Override
    public boolean matchesAid(byte[] aid, byte[] hciData) {
        String commandHex = Coder.bytesToHexString(hciData);
        boolean accountModeEvent = APDUConstants.AID_DCEP_ACCOUNT_MODE_STR.equals(Coder.bytesToHexString(aid)) &&
                commandHex.startsWith("0A");
        // The AID is compared as hex text on both sides.
        boolean tradeOrCheckEvent = Coder.bytesToHexString(dcepAid.toBytes()).equals(Coder.bytesToHexString(aid)) &&
                (commandHex.startsWith("01") || commandHex.startsWith("02")
                        || commandHex.startsWith("0A"));
        return accountModeEvent || tradeOrCheckEvent;
    }

    @Override
    public IxroFenInfo handleData(byte[] aid, long timestamp, byte[] hciData) {
        try {
            String commandHex = Coder.bytesToHexString(hciData);
            String aidHex = Coder.bytesToHexString(aid);
            if (TextUtils.equals(aidHex, APDUConstants.AID_DCEP_ACCOUNT_MODE_STR)) {
                if (commandHex.startsWith("0A")) {
                    // The data is parsed as one TLV object and only its value is compared, so the
                    // tag and length bytes play no part in the 9000 check.
                    ByteArray statusBytes = TLVParser.parse(ByteArray.wrap(hciData)).getValue().toBytes();
                    String status = statusBytes.toString();
                    if (TextUtils.equals("9000", status)) {
                        IxroFenInfo info = new IxroFenInfo(APDUConstants.AID_DCEP_ACCOUNT_MODE_STR, timestamp, false);
                        info.mode = 1;
                        info.eventType = IxroFenInfo.EventType.DCEP;
                        info.setSuccess(true);
                        return info;
                    }
                }
                // Account-mode data of any other form returns null rather than falling through to
                // the later branches.
                return null;
            }
            if (commandHex.startsWith("0A")) {
                IxroFenInfo info = new IxroFenInfo(Coder.bytesToHexString(aid), timestamp, false);
                info.mode = 1;
                info.eventType = IxroFenInfo.EventType.DCEP;

                ITLVValue dataValue = TLVParser.parse(ByteArray.wrap(hciData)).getValue();
                // An unknown status still returns the result, just without a description or
                // sub_desc extra.
                String[] descs = statusDescriptions.get(dataValue.toBytes().toString());
                if (descs != null) {
                    info.setDesc(ResourceUtils.getStringByName(AppEnvironment.getContext(), descs[0]));
                    Bundle extras = new Bundle();
                    extras.putString("sub_desc", ResourceUtils.getStringByName(AppEnvironment.getContext(), descs[1]));
                    info.setExtras(extras);
                }
                return info;
            }
            // The first four bytes (eight hex characters) are skipped before TLV parsing, and
            // shorter data returns null.
            if (commandHex.length() < 8) {
                return null;
            }
            ITLVValue tlvValue = TLVParser.parseTLVValue(ByteArray.wrap(
                    Coder.hexStringToBytes(commandHex.substring(8))));
            int amount = Coder.bytesToInt(findTlvBytes(tlvValue, "51"));
            String tradeTimeStr = Coder.bytesToHexString(findTlvBytes(tlvValue, "0A"));
            // The time TLV bytes are read as hex digits in yyyyMMddHHmm form; a parse result of -1
            // or less falls back to the event timestamp.
            long parseTradeTime = DateUtils.parseToMillis(tradeTimeStr, "yyyyMMddHHmm");
            long tradeTime = parseTradeTime > -1 ? parseTradeTime : timestamp;
            int balance = Coder.bytesToInt(findTlvBytes(tlvValue, "5F30"));
            int payingAmount = 0;
            if (commandHex.startsWith("02")) {
                // Only 02 data reads the paying amount, so a missing 5F34 tag causes failure only
                // there.
                payingAmount = Coder.bytesToInt(findTlvBytes(tlvValue, "5F34"));
            }
            IxroFenInfo info = new IxroFenInfo(Coder.bytesToHexString(aid), tradeTime, amount, balance, false);
            info.eventType = IxroFenInfo.EventType.DCEP;
            if (commandHex.startsWith("02")) {
                // An amount below 5 adds a sub_desc tip; e.g. 3 sets it, 5 does not.
                if (payingAmount < 5) {
                    Bundle extras = new Bundle();
                    extras.putString("sub_desc", ResourceUtils.getStringByName(AppEnvironment.getContext(), "dcep_hci_tip_paying_less_than_five"));
                    info.setExtras(extras);
                }
                // mode is 1 for 02 data and 0 for 01 data.
                info.mode = 1;
            } else {
                info.mode = 0;
            }
            return info;
        } catch (InvalidTLVException | TagNotFoundException e) {
            Logger.error("handleData occurs exception", e);
            return null;
        }
    }
}
