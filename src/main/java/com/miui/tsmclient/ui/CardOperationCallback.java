/*
 * Abstract model callback for card operations: subclasses must handle issued cards, sent SMS codes
 * and SMS validation results, while retry, warning and card-info-loaded callbacks do nothing by
 * default.
 */
package com.miui.tsmclient.ui;

import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.model.ModelBase;

public abstract class CardOperationCallback extends ModelBase {
    public abstract void onCardIssued(CardInfo issuedCard);

    public abstract void onSmsCodeSent(String aid, String action, Bundle savedInstanceState);

    public void onRetry() {

    }

    public void onWarning(String warningMessage) {
    }

    public abstract void onValidateSmsResult(String aid, String encodedData);

    public void onCardInfoLoaded(CardInfo cardInfo, Bundle savedInstanceState) {

    }
}
