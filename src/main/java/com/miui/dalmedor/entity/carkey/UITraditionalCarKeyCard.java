/*
 * Wraps a ProprietaryCarKeyCardInfo as a traditional car key list entry. It reads the card's art
 * and name fields directly and hands the whole card on through the extras bundle.
 */
package com.miui.dalmedor.entity.carkey;

import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ProprietaryCarKeyCardInfo;

public class UITraditionalCarKeyCard implements IUICarKeyInfo {
    private ProprietaryCarKeyCardInfo mProprietaryCarKeyCardInfo;

    public UITraditionalCarKeyCard(ProprietaryCarKeyCardInfo carKeyCardInfo) {
        this.mProprietaryCarKeyCardInfo = carKeyCardInfo;
    }

    public String getArt() {
        return this.mProprietaryCarKeyCardInfo.mCardArt;
    }

    /**
     * Returns the same wrapped object, typed as its CardInfo supertype.
     */
    public CardInfo getCardInfo() {
        return this.mProprietaryCarKeyCardInfo;
    }

    public Bundle getExtra() {
        Bundle extras = new Bundle();
        extras.putParcelable("card_info", this.mProprietaryCarKeyCardInfo);
        return extras;
    }

    public String getName() {
        return this.mProprietaryCarKeyCardInfo.mCardName;
    }

    public boolean isEmpty() {
        return false;
    }

    public boolean isError() {
        return false;
    }

    public boolean isTraditional() {
        return true;
    }

    public boolean isCCC() {
        return false;
    }

    /**
     * Fixed order 3, which sits between the 0 and 4 that UIICCOACarKeyInfo returns.
     */
    public int getOrder() {
        return 3;
    }
}
