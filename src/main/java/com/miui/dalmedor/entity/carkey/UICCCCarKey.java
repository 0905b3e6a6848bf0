/*
 * Presents a CarKeyCardInfo as a CCC car key list entry. It takes name, model and art from the
 * card and uses an order that separates owner keys from shared ones.
 */
package com.miui.dalmedor.entity.carkey;

import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.Product;

public class UICCCCarKey implements IUICarKeyInfo {
    private CarKeyCardInfo mCarKeyCardInfo;

    public UICCCCarKey(CarKeyCardInfo cardInfo) {
        mCarKeyCardInfo = cardInfo;
    }

    @Override
    public int getOrder() {
        // Key type "OWNER" sorts as ORDER_CCC_OWNER (5). Any other value, including null, gives
        // ORDER_CCC_SHARED (1).
        return TextUtils.equals(mCarKeyCardInfo.getKeyType(), "OWNER") ? ORDER_CCC_OWNER : ORDER_CCC_SHARED;
    }

    @Override
    public Bundle getExtra() {
        Bundle extra = new Bundle();
        // The card travels under card_info, the same key the BLE entry uses.
        extra.putParcelable("card_info", mCarKeyCardInfo);
        return extra;
    }

    @Override
    public String getArt() {

        Product product = mCarKeyCardInfo.getProduct();
        // When the card has no product, a fixed default art address is returned instead of null.
        if (mCarKeyCardInfo == null || product == null) return "https://cdn.example/card-art/default.png";
        return product.getCardArt();
    }

    @Override
    public CardInfo getCardInfo() {
        return mCarKeyCardInfo;
    }

    @Override
    public String getName() {
        return mCarKeyCardInfo.getFriendlyName();
    }

    @Override
    public String getModelName() {
        return mCarKeyCardInfo.getModel();
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isCCC() {
        return true;
    }
    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public boolean isTraditional() {
        return false;
    }
}
