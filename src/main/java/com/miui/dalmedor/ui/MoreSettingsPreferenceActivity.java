package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.tsmclient.ui.MoreSettingsPreferenceFragment;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts MoreSettingsPreferenceFragment (the more settings of an issued transit card), handing it the intent's extras as its arguments.
 */
public class MoreSettingsPreferenceActivity extends BaseActivity {
    private MoreSettingsPreferenceFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new MoreSettingsPreferenceFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (MoreSettingsPreferenceFragment) ViewUtils.findFragmentByClass(this, MoreSettingsPreferenceFragment.class);
        }
    }
}
