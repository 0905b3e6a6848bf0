/*
 * Presents a BLECarKeyInfo as a car key list entry with BLE ordering. It takes art and name from
 * the card, reports itself as a BLE key, and is neither empty, error, traditional nor CCC.
 */
package com.miui.dalmedor.entity.carkey;

import android.os.Bundle;

import com.miui.tsmclient.entity.BLECarKeyInfo;
import com.miui.dalmedor.entity.CardInfo;

public class UIBLECarKey implements IUICarKeyInfo {
    private BLECarKeyInfo mCardInfo;

    public UIBLECarKey(BLECarKeyInfo cardInfo) {
        mCardInfo = cardInfo;
    }

    @Override
    public int getOrder() {
        return ORDER_BLE;
    }

    @Override
    public Bundle getExtra() {
        // Builds a new Bundle on every call, carrying the card under card_info.
        Bundle extra = new Bundle();
        extra.putParcelable("card_info", mCardInfo);
        return extra;
    }

    @Override
    public String getArt() {
        return mCardInfo.getCarKeyFace();
    }

    @Override
    public String getName() {
        return mCardInfo.mCardName;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isCCC() {
        return false;
    }

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public boolean isBLECarKey() {
        return true;
    }

    @Override
    public CardInfo getCardInfo() {
        // The BLE card info is returned as a CardInfo, so it must be a CardInfo subtype.
        return mCardInfo;
    }

    @Override
    public boolean isTraditional() {
        return false;
    }
}
