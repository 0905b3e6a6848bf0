package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;

import java.util.List;

/**
 * Base of the screens about one card: the card comes in the "card_info" argument, and the list
 * of the user's cards is kept beside it once loaded.
 */
public class BaseCardFragment<T extends CardInfo> extends ProgressFragment {
    protected T mCardInfo;
    protected List<CardInfo> mCardList;

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("card_info")) {
            mCardInfo = (T) args.getParcelable("card_info");
        }
    }
}
