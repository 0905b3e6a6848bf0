package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts AutoRechargeSettingFragment, handing it the intent's extras as its arguments.
 */
public class AutoRechargeSettingActivity extends BaseActivity {
    private AutoRechargeSettingFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new AutoRechargeSettingFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (AutoRechargeSettingFragment) ViewUtils.findFragmentByClass(this, AutoRechargeSettingFragment.class);
        }
    }
}
