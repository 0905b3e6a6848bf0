package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.presenter.FragmentView;

/**
 * Base of the transit card pages: reads the card from the "card_info" argument and lets each page
 * set the action bar once the activity is created.
 */
public class BaseTransCardFragment<T extends CardInfo> extends FragmentView {
    protected T mCardInfo;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            mCardInfo = arguments.getParcelable("card_info");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBar();
    }

    protected void setActionBar() {
    }
}
