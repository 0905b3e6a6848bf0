/*
 * Builds results from rules in IxroFenRuleManager. matchesAid looks up a rule for the AID and data
 * and stores it in matchedRule, and handleData reads that stored rule. handleData therefore uses
 * whatever the last matchesAid call on this instance found, and it throws IllegalArgumentException
 * when that call found nothing or none was made.
 */
package com.miui.dalmedor.ixrofen;

import com.miui.dalmedor.entity.NonTransactionIxroFen;
import com.miui.dalmedor.model.IxroFenRuleManager;
import com.dalmedor.smartcard.Coder;

import app.ixrofen.HciHandler;

public class NonTransactionHciHandler implements HciHandler{
    private NonTransactionIxroFen matchedRule;

    @Override
    public boolean matchesAid(byte[] aid, byte[] hciData) {
        matchedRule = IxroFenRuleManager.getInstance().findEvent(Coder.bytesToHexString(aid),
                                Coder.bytesToHexString(hciData));
        return matchedRule != null;
    }

    @Override
    public IxroFenInfo handleData(byte[] aid, long timestamp, byte[] hciData) {
        if (matchedRule == null) {
            throw new IllegalArgumentException(Coder.bytesToHexString(aid) + " is not supported");
        }
        // The event is chosen from the whole data as hex text, and the result's id is the AID hex.
        NonTransactionIxroFen.Event event = matchedRule.getEvent(Coder.bytesToHexString(hciData));
        if (event == null) {
            return null;
        }
        IxroFenInfo pVal = new IxroFenInfo(Coder.bytesToHexString(aid),
                IxroFenInfo.EventType.getIxroFenType(event.getType()));
        pVal.tradeTime = timestamp;
        pVal.setSuccess(event.isSuccess());
        pVal.setDesc(event.getDesc());
        return pVal;
    }
}
