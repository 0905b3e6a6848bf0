package com.miui.tsmclient.ui;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.ui.CardEntryFragment;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts CardEntryFragment, handing it the intent's extras as its arguments.
 */
public class TransitEntryActivity extends BaseActivity {
    private CardEntryFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new CardEntryFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (CardEntryFragment) ViewUtils.findFragmentByClass(this, CardEntryFragment.class);
        }
    }
}
