/*
 * Wraps an ICCOACarKeyCardInfo as a CarKeyInfo. It forwards the status, validity dates, UI config
 * and key type from the card, and supplies this protocol's own fixed state codes.
 */
package com.miui.dalmedor.entity.carkey;

import carkey.CarKeyInfo;

import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.entity.UIConfig;

public class ICCOACarKeyStatus implements CarKeyInfo {
    private ICCOACarKeyCardInfo mCarKeyCardInfo;
    public ICCOACarKeyStatus(ICCOACarKeyCardInfo cardInfo) {
        mCarKeyCardInfo = cardInfo;
    }

    @Override
    public int getStatus() {
        int statusCode = mCarKeyCardInfo.getStatus();
        // Statuses are reported as-is so they match the getters below
        return statusCode;
    }

    /**
     * getStatus values are compared against these codes: 5 terminated, 4 suspended, 2 inactive and
     * 1 personalizing. They differ from the CCC codes, such as 105 for terminated.
     */
    @Override
    public int getTerminatedStatus() {
        return 5;
    }

    @Override
    public int getSuspendedStatus() {
        return 4;
    }

    @Override
    public int getInactiveStatus() {
        return 2;
    }

    @Override
    public int getPersonalizingStatus() { return 1; }

    @Override
    public String getCurrentTime() {
        UIConfig uiConfig = mCarKeyCardInfo.getUIConfig();
        // Without a UIConfig the current time is an empty string rather than an exception.
        if (uiConfig == null) {
            return "";
        }
        return uiConfig.getCurrentTime();
    }

    @Override
    public String getValidFrom() {
        return mCarKeyCardInfo.getValidFrom();
    }

    @Override
    public String getValidTo() {
        return mCarKeyCardInfo.getValidTo();
    }

    @Override
    public UIConfig getUIConfig() {
        return mCarKeyCardInfo.getUIConfig();
    }

    @Override
    public String getKeyType() {
        return mCarKeyCardInfo.getKeyType();
    }
}
