/*
 * Defines the steps of an SMS validation flow for a card: setting the card, sending a code and
 * validating it.
 */
package com.miui.tsmclient.ui;

import mvp.BaseModel;

import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import mvp.BaseModel;

public abstract class BaseValidateSmsModel extends BaseModel {

    public abstract void initCard(CardInfo cardInfo);

    public abstract void sendValidateCode(String action, String cardNumber, Bundle bundle);

    public abstract void validateSms(String token, String smsCode);

    /**
     * The optional steps issue, bindUpTsmAddon and encryptData are no-ops here; subclasses
     * override only those their flow needs.
     */
    public void issue(CardInfo cardInfo, Bundle bundle) {
    }

    public void bindUpTsmAddon() {
    }

    public void encryptData(String otp) {
    }
}
