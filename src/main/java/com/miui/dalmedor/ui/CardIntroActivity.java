package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts CardIntroFragment, handing it the intent's extras as its arguments.
 */
public class CardIntroActivity extends BaseActivity {
    private CardIntroFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new CardIntroFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (CardIntroFragment) ViewUtils.findFragmentByClass(this, CardIntroFragment.class);
        }
    }
}
