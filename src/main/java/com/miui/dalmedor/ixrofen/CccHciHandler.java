/*
 * Turns HCI event data for one fixed AID into IxroFenInfo results. handleData splits on the first
 * byte. Data starting with the label tag byte goes to parseLockEvent, which reports a vehicle lock
 * status. All other data is matched against rules from IxroFenRuleManager, and its step and
 * payload TLVs then pick nested rule events. The static history list is shared by every instance
 * and by successive calls: it collects step values, is emptied on step "00" or when classifyStatus
 * returns 1, and any "02" in it drops the final result. TLV failures are logged and give null.
 */
package com.miui.dalmedor.ixrofen;

import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.entity.NonTransactionIxroFen;
import com.miui.dalmedor.model.IxroFenRuleManager;
import com.miui.dalmedor.util.Logger;
import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.exception.InvalidTLVException;
import com.dalmedor.smartcard.exception.TagNotFoundException;
import com.dalmedor.smartcard.tlv.ITLVValue;
import com.dalmedor.smartcard.tlv.TLVParser;

import java.util.ArrayList;
import java.util.List;

import app.ixrofen.HciHandler;

public class CccHciHandler implements HciHandler {
    private static final byte[] tagEventGroup = {(byte) 0xA0};
    private static final byte[] tagStep = {(byte) 0x81};
    private static final byte[] tagLabel = {0x50};
    private static final byte[] tagPayload = {(byte) 0x8E};
    private static final byte[] tagVehicleId = {0x4D};
    private static final byte[] tagEventContainer = {0x7F, 0x71};
    private static final byte[] tagEventType = {(byte) 0x80};
    /**
     * This shares the byte 0x81 with tagStep, but the two are searched at different levels: the
     * step in the top-level value, the lock flag inside the event container.
     */
    private static final byte[] tagLockFlag = {(byte) 0x81};
    private static final byte[] tagCounter = {(byte) 0x82};

    // Steps received since the last "00" step
    private static List<String> history = new ArrayList<>();


    // Returns 1 for payload 01 90.., 3 for 01 .. .. 03/04/05, otherwise 0
    private int classifyStatus(ByteArray byteArray) {
        // Fewer than four bytes gives 0 even when the data starts 01 90, so a two-byte payload 01
        // 90 is not 1.
        if (byteArray == null || byteArray.length() < 4) {
            return 0;
        }
        String SW1 = Coder.bytesToHexString(byteArray.get(0));
        String SW2 = Coder.bytesToHexString(byteArray.get(1));
        if (TextUtils.equals(SW1, "01") && TextUtils.equals(SW2, "90")) {
            return 1;
        }

        // This is reached only when bytes 0 and 1 are not 01 90; e.g. payload 01 00 00 04 gives
        // SW1 "01" and SW4 "04", so 3.
        String SW4 = Coder.bytesToHexString(byteArray.get(3));

        if (TextUtils.equals(SW1, "01")
                && (TextUtils.equals(SW4, "03") || TextUtils.equals(SW4, "04") || TextUtils.equals(SW4, "05"))) {
            return 3;
        }
        return 0;
    }



    /**
     * True when the payload has at least four bytes and starts 01 81. handleData checks this
     * before classifyStatus, so such payloads skip status classification and the history check.
     */
    private boolean isPhase3Marker(ByteArray byteArray) {
        if (byteArray == null || byteArray.length() < 4) return false;
        String SW1 = Coder.bytesToHexString(byteArray.get(0));
        String SW2 = Coder.bytesToHexString(byteArray.get(1));
        return TextUtils.equals(SW1, "01") && TextUtils.equals(SW2, "81");
    }


    /**
     * Parses the whole data as a TLV sequence. The car key id comes from the top-level label TLV
     * and the rest from inside the event container. Returns null unless the event type is 0001 or
     * 0002, the lock flag is 50 or 51 and the counter is below 16. A lock flag of 50 gives a true
     * lock status.
     */
    private IxroFenInfo parseLockEvent(byte[] bytes) {
        try {
            ByteArray tlvArray = ByteArray.wrap(bytes);
            ITLVValue itlvValue = TLVParser.parseTLVValue(tlvArray);
            ByteArray labelArray = ByteArray.wrap(tagLabel);
            String carKeyId = itlvValue.findTLV(labelArray).getValue().toBytes().toString();

            ByteArray eventContainerArray = ByteArray.wrap(tagEventContainer);
            ITLVValue eventContainerTlvValue = itlvValue.findTLV(eventContainerArray).getValue();
            ByteArray eventTypeArray = ByteArray.wrap(tagEventType);
            String eventType = eventContainerTlvValue.findTLV(eventTypeArray).getValue().toBytes().toString();
            if (!(eventType.equals("0001") || eventType.equals("0002"))) {
                return null;
            }
            ByteArray lockFlagArray = ByteArray.wrap(tagLockFlag);
            String lockFlag = eventContainerTlvValue.findTLV(lockFlagArray).getValue().toBytes().toString();
            if (!(lockFlag.equals("50") || lockFlag.equals("51"))) {
                return null;
            }
            IxroFenInfo ixroFenInfo = new IxroFenInfo(carKeyId, IxroFenInfo.EventType.NonTransaction);
            boolean vehicleLock = lockFlag.equals("50");
            ByteArray counterArray = ByteArray.wrap(tagCounter);
            // Only the first counter byte is read, masked with 0xFF into 0..255; e.g. 0x0F gives
            // 15 and passes, 0x10 gives 16 and falls through to null.
            int counter = eventContainerTlvValue.findTLV(counterArray).getValue().toBytes().toBytes()[0] & 0xFF;
            if (counter < 16) {
                Bundle extras = new Bundle();
                extras.putBoolean("vehicle_triggered_lock_status", vehicleLock);
                ixroFenInfo.setExtras(extras);
                return ixroFenInfo;
            }
        } catch (InvalidTLVException | TagNotFoundException e) {
            Logger.error("parse contactless hci", e);
        }
        return null;
    }

    @Override
    public boolean matchesAid(byte[] aid, byte[] hciData) {
        // Only the AID decides the match; hciData is not looked at.
        return TextUtils.equals("A000000809434343444B417631", Coder.bytesToHexString(aid));
    }

    @Override
    public IxroFenInfo handleData(byte[] aid, long timestamp, byte[] hciData) {

        // A first byte equal to the label tag marks lock-event data; data of one byte or less
        // always takes the rule path.
        boolean isLockEvent = (hciData.length > 1 && hciData[0] == tagLabel[0]);
        Logger.debug("CCCHciHandler handleData " + isLockEvent);
        if (isLockEvent) {
            return parseLockEvent(hciData);
        }
        NonTransactionIxroFen ixroFen = null;
        try {
            int needactive = 0;
            boolean isNeedAuth = false;
            String vid = null;
            String carKeyId = "";
            String transactionCd = "";
            String aidHex = Coder.bytesToHexString(aid);
            String hciDataHex = Coder.bytesToHexString(hciData);
            // When no rule matches, or no event in it matches the data, null is returned before
            // any TLV parsing or history update.
            ixroFen = IxroFenRuleManager.getInstance().findEvent(aidHex, hciDataHex);
            if (ixroFen == null) {
                return null;
            }
            NonTransactionIxroFen.Event event = ixroFen.getEvent(hciDataHex, ixroFen.getEvents());

            if (event == null) {
                Logger.warn("Data cannot match nonTransactionIxroFen rule");
                return null;
            }
            // Unlike parseLockEvent, here the data is parsed as one TLV object whose value holds
            // the step, event group and payload TLVs.
            ITLVValue hciValue = TLVParser.parse(ByteArray.wrap(hciData)).getValue();
            String step = hciValue.findTLV(ByteArray.wrap(tagStep)).getValue().toString();
            // Clearing before adding makes a "00" step start a fresh history holding just "00".
            if (TextUtils.equals(step, "00")) {
                history.clear();
            }
            history.add(step);
            // The step selects a child of the matched event; a step without a child is handled
            // only when it is "03".
            NonTransactionIxroFen.Event currentEvent = ixroFen.getEvent(step, event.getEventList());

            IxroFenInfo pVal;
            if (currentEvent == null) {
                if (!TextUtils.equals(step, "03")) {
                    return null;
                }
                // Step 03 without a child event asks for authentication: the vehicle id is read
                // from the event group, and the result has an empty car key id and need_activate
                // 0.
                isNeedAuth = true;
                ITLVValue evTlvValue = hciValue.findTLV(ByteArray.wrap(tagEventGroup)).getValue();
                ByteArray vidArray = ByteArray.wrap(tagVehicleId);
                vid = evTlvValue.findTLV(vidArray).getValue().toString();
                pVal = new IxroFenInfo("", IxroFenInfo.EventType.NonTransaction);
            } else {
                isNeedAuth = false;
                ITLVValue evTlvValue = hciValue.findTLV(ByteArray.wrap(tagEventGroup)).getValue();
                ByteArray labelArray = ByteArray.wrap(tagLabel);
                carKeyId = evTlvValue.findTLV(labelArray).getValue().toString();
                ByteArray payloadArray = ByteArray.wrap(tagPayload);
                ITLVValue payloadTlvValue = hciValue.findTLV(payloadArray).getValue();
                // A marker payload returns at once with only the phase3_completed extra, before
                // the history check and the other extras.
                if (isPhase3Marker(payloadTlvValue.toBytes())) {
                    IxroFenInfo markerEvent = new IxroFenInfo(carKeyId, IxroFenInfo.EventType.getIxroFenType(currentEvent.getType()));
                    Bundle phase3Extras = new Bundle();
                    phase3Extras.putBoolean("phase3_completed", true);
                    markerEvent.setExtras(phase3Extras);
                    return markerEvent;
                }
                // A status of 1 empties history, so an earlier "02" no longer drops this result.
                needactive = classifyStatus(payloadTlvValue.toBytes());
                if (needactive == 1) {
                    history.clear();
                }
                // The payload's own value then selects a grandchild event, which supplies the
                // type, success flag and description.
                currentEvent = ixroFen.getEvent(payloadTlvValue.toBytes().toString(), currentEvent.getEventList());
                if (currentEvent == null) {
                    return null;
                }
                pVal = new IxroFenInfo(carKeyId, IxroFenInfo.EventType.getIxroFenType(currentEvent.getType()));
                pVal.tradeTime = timestamp;
                pVal.setSuccess(currentEvent.isSuccess());
                pVal.setDesc(currentEvent.getDesc());
                // The transaction code is the hex of payload byte 3, or empty when the payload has
                // three bytes or fewer.
                transactionCd = payloadTlvValue.toBytes().length() > 3 ? Coder.bytesToHexString(payloadTlvValue.toBytes().get(3)) : "";
            }
            // Any "02" step since the last clear drops the result; e.g. steps 00, 02, 03 give null
            // at step 03.
            if (history.contains("02")) {
                return null;
            }

            Bundle extras = new Bundle();
            extras.putBoolean("need_auth", isNeedAuth);
            extras.putInt("need_activate", needactive);
            extras.putString("vehicle_id", vid);
            extras.putString("carKeyId", carKeyId);
            extras.putString("protocolType", "CCC");
            extras.putString("transactionCode", transactionCd);
            pVal.setExtras(extras);
            return pVal;

        } catch (InvalidTLVException e) {
            Logger.error("Invalid TLV, ", e);
        } catch (TagNotFoundException e) {
            Logger.debug("TAG not found, " + e.getMessage());
        }
        return null;
    }
}
