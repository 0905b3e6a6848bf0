/*
 * Picks the card detail background color resource for a card type string.
 */
package com.miui.dalmedor.entity;

import android.text.TextUtils;

import com.miui.dalmedor.R;

/**
 * 根据卡类型查询相关资源
 */
public class CardDetailResInfo {
    public int mCardDetailColorRes;

    private CardDetailResInfo() {
    }

    public static CardDetailResInfo newInstance(String type) {
        CardDetailResInfo info = new CardDetailResInfo();
        // Any type other than BANKCARD, null included, gets the transit card color; a bank card
        // leaves the field at 0.
        if (!TextUtils.equals(type, "BANKCARD")) {
            info.mCardDetailColorRes = R.color.card_detail_bg_transcard;
        }
        return info;
    }
}
