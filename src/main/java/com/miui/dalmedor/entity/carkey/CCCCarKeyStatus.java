/*
 * Adapts a CarKeyCardInfo to CarKeyInfo. It forwards the status, validity dates, UI config and key
 * type from the card, and it supplies fixed codes that callers compare getStatus against: 105 for
 * terminated, 101 suspended, 14 inactive, 2 personalizing and 15 in termination.
 */
package com.miui.dalmedor.entity.carkey;

import carkey.CarKeyInfo;

import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.UIConfig;

public class CCCCarKeyStatus implements CarKeyInfo {
    private CarKeyCardInfo mCarKeyCardInfo;

    public CCCCarKeyStatus(CarKeyCardInfo cardInfo) {
        mCarKeyCardInfo = cardInfo;
    }

    @Override
    public int getStatus() {
        return mCarKeyCardInfo.getStatus();
    }

    @Override
    public int getTerminatedStatus() {
        return 105;
    }

    @Override
    public int getSuspendedStatus() {
        return 101;
    }

    @Override
    public int getInactiveStatus() {
        return 14;
    }

    @Override
    public int getPersonalizingStatus() {
        return 2;
    }

    @Override
    public int getInTerminationStatus() { return  15; }

    @Override
    public String getCurrentTime() {
        UIConfig uiConfig = mCarKeyCardInfo.getUIConfig();
        // A card without a UIConfig yields an empty time string instead of failing.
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
    public boolean isSharingPasswordActivationSupported() {
        // Sharing-password activation is offered only while the card status equals the inactive
        // code 14 and the card itself reports support.
        return mCarKeyCardInfo.getStatus() == 14 && mCarKeyCardInfo.isSharingPasswordActivationSupport();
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
