/*
 * Hosts the auto-recharge management fragment with the intent extras as its arguments.
 */
package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtil;

public class AutoRechargeManagementActivity extends BaseActivity {
    private AutoRechargeManagementFragment managementFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtil.setupActivity(this);

        // The fragment is created only on first creation. After recreation the restored instance
        // is looked up by class, so no duplicate is added.
        if (savedInstanceState == null) {
            managementFragment = new AutoRechargeManagementFragment();
            managementFragment.setArguments(getIntent().getExtras());
            ViewUtil.replaceContentFragment(this, managementFragment, false);
        } else {
            managementFragment = (AutoRechargeManagementFragment) ViewUtil.findFragmentByClass(this, AutoRechargeManagementFragment.class);
        }
    }
}
