package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts CardMoreSettingsFragment (the more settings of an issued transit card), handing it the intent's extras as its arguments.
 */
public class MoreSettingsPreferenceActivity extends BaseActivity {
    private CardMoreSettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new CardMoreSettingsFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (CardMoreSettingsFragment) ViewUtils.findFragmentByClass(this, CardMoreSettingsFragment.class);
        }
    }
}
