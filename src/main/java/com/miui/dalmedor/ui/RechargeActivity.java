package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtils;
import com.miui.tsmclient.ui.RechargeFragment;

/**
 * Hosts RechargeFragment, handing it the intent's extras as its arguments.
 */
public class RechargeActivity extends BaseActivity {
    private RechargeFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new RechargeFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (RechargeFragment) ViewUtils.findFragmentByClass(this, RechargeFragment.class);
        }
    }
}
