/*
 * Turns HCI data for one fixed AID into IxroFenInfo results keyed by a car key id. Data whose
 * first byte equals the car key id tag goes to parseBleEvent as a TLV sequence, giving either an
 * activation request or a vehicle lock status. Other data is matched against rules from
 * IxroFenRuleManager, and its activation state TLV then chooses a nested event. Parse failures are
 * logged and give null.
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
import com.dalmedor.smartcard.tlv.ITLVObject;
import com.dalmedor.smartcard.tlv.ITLVValue;
import com.dalmedor.smartcard.tlv.TLVParser;

import app.ixrofen.HciHandler;

public class IccoaHciHandler implements HciHandler {
    private static final byte[] tagCarKeyId = {(byte) 0x89};
    private static final ByteArray tagActivationState = ByteArray.wrap((byte) 0x0E);
    private static final byte[] tagLockStatus = {0x5F, 0x32};

    @Override
    public boolean matchesAid(byte[] aid, byte[] hciData) {
        return TextUtils.equals(Coder.bytesToHexString(aid), "F00000004943434F41444B412021");
    }


    /**
     * Tries the activation state first: if its tag exists, the result is an activation request
     * with need_activate 1 for 0001 or 0002, and null for any other state. Only a missing tag
     * leads on to the lock status, where 02 means locked, 00 unlocked, and any other value gives
     * null.
     */
    private IxroFenInfo parseBleEvent(byte[] bytes) {
        try {
            ITLVValue itlvValue = TLVParser.parseTLVValue(ByteArray.wrap(bytes));
            ByteArray labelArray = ByteArray.wrap(tagCarKeyId);
            String carKeyId = itlvValue.findTLV(labelArray).getValue().toBytes().toString();
            IxroFenInfo ixroFenInfo = new IxroFenInfo(carKeyId, IxroFenInfo.EventType.NonTransaction);
            try {
                String activationState = itlvValue.findTLV(tagActivationState).getValue().toBytes().toString();
                if (!TextUtils.equals(activationState, "0001") && !TextUtils.equals(activationState, "0002")) {
                    return null;
                }
                Bundle extras = new Bundle();
                extras.putInt("need_activate", 1);
                extras.putString("carKeyId", carKeyId);
                extras.putString("protocolType", "ICCOA_V2");
                ixroFenInfo.setExtras(extras);
                return ixroFenInfo;
            } catch (TagNotFoundException ignore) {
                Logger.info("parse ble transaction event of iccoa, don't find controlFlow tag");
            }
            String lockStatus = itlvValue.findTLV(tagLockStatus).getValue().toBytes().toString();
            if (!lockStatus.equals("02") && !lockStatus.equals("00")) {
                return null;
            }

            boolean vehicleLock = lockStatus.equals("02") ? true : false;
            Bundle extras = new Bundle();
            extras.putBoolean("vehicle_triggered_lock_status", vehicleLock);
            ixroFenInfo.setExtras(extras);
            return ixroFenInfo;
        } catch (InvalidTLVException | TagNotFoundException e) {
            Logger.error("parse ble transaction event of iccoa", e);
        }
        return null;
    }

    @Override
    public IxroFenInfo handleData(byte[] aid, long timestamp, byte[] hciData) {
        // Data of one byte or less always takes the rule path.
        boolean bleEvent = (hciData.length > 1 && hciData[0] == tagCarKeyId[0]);
        Logger.debug("ICCOAHciHandler handleData " + bleEvent);
        if (bleEvent) {
            return parseBleEvent(hciData);
        }
        // The rule lookup runs before parsing; a missing rule or unmatched event returns null
        // without touching the TLV data.
        NonTransactionIxroFen ixroFen = IxroFenRuleManager.getInstance().findEvent(Coder.bytesToHexString(aid),
                Coder.bytesToHexString(hciData));
        if (ixroFen == null) {
            Logger.debug("ICCOAHciHandler nonTransactionIxroFen empty");
            return null;
        }
        NonTransactionIxroFen.Event event = ixroFen.getEvent(Coder.bytesToHexString(hciData), ixroFen.getEvents());
        if (event == null) {
            Logger.debug("ICCOAHciHandler event empty");
            return null;
        }
        try {
            ITLVObject tlvObject = TLVParser.parse(ByteArray.wrap(hciData));
            ByteArray labelArray = ByteArray.wrap(tagCarKeyId);
            String carKeyId = tlvObject.getValue().findTLV(labelArray).getValue().toBytes().toString();
            // Both tags must be in the parsed object's value; if either is missing, the catch
            // leads to null.
            String activationState = tlvObject.getValue().findTLV(tagActivationState).getValue().toBytes().toString();

            NonTransactionIxroFen.Event currentEvent = ixroFen.getEvent(activationState, event.getEventList());
            if (currentEvent != null) {
                IxroFenInfo pVal = new IxroFenInfo(carKeyId, IxroFenInfo.EventType.getIxroFenType(currentEvent.getType()));
                pVal.tradeTime = timestamp;
                pVal.setDesc(currentEvent.getDesc());

                // need_activate 3 extras are set only for states 0001 and 0002; other matching
                // states return the result with no extras.
                if(TextUtils.equals(activationState, "0001") ||  TextUtils.equals(activationState, "0002")) {
                    Bundle extras = new Bundle();
                    extras.putInt("need_activate", 3);
                    extras.putString("carKeyId", carKeyId);
                    extras.putString("protocolType", "ICCOA_V2");
                    pVal.setExtras(extras);
                }
                return pVal;
            }
        } catch (InvalidTLVException | TagNotFoundException e) {
            Logger.error("ICCOAHciHandler parse data", e);
        }
        return null;
    }
}
