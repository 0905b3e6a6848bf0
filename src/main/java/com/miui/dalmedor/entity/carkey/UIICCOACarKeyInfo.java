/*
 * Adapts an ICCOACarKeyCardInfo to the car key list entry shape. Name and art are read from the
 * wrapped card, and the card itself is passed on through the extras bundle.
 */
package com.miui.dalmedor.entity.carkey;

import android.os.Bundle;

import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;

public class UIICCOACarKeyInfo implements IUICarKeyInfo {
    private ICCOACarKeyCardInfo mCardInfo;

    public UIICCOACarKeyInfo(ICCOACarKeyCardInfo cardInfo) {
        this.mCardInfo = cardInfo;
    }

    public String getArt() {
        return this.mCardInfo.getProduct().getCardArt();
    }

    public Bundle getExtra() {
        Bundle extras = new Bundle();
        // Uses the same "card_info" key as UITraditionalCarKeyCard.
        extras.putParcelable("card_info", this.mCardInfo);
        return extras;
    }

    public String getName() {
        return this.mCardInfo.getCardName();
    }

    public boolean isEmpty() {
        return false;
    }

    public boolean isError() {
        return false;
    }

    public boolean isICCOA() {
        return true;
    }

    public boolean isTraditional() {
        return false;
    }

    public boolean isCCC() {
        return false;
    }

    /**
     * Owner cards get 4 and all other cards 0, which places them on either side of the fixed 3
     * returned by UITraditionalCarKeyCard.
     */
    public int getOrder() {
        return this.mCardInfo.isOwnerType() ? 4 : 0;
    }
}
