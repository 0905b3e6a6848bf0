/*
 * Hosts the auto-recharge detail fragment with the intent extras as its arguments.
 */
package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtil;

public class AutoRechargeManagementDetailActivity extends BaseActivity {

    private AutoRechargeDetailFragment detailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtil.setupActivity(this);

        // A new fragment is added only when there is no saved state. Otherwise the instance the
        // framework restored is looked up by class.
        if (savedInstanceState == null) {
            detailFragment = new AutoRechargeDetailFragment();
            detailFragment.setArguments(getIntent().getExtras());
            ViewUtil.replaceContentFragment(this, detailFragment, false);
        } else {
            detailFragment = (AutoRechargeDetailFragment) ViewUtil.findFragmentByClass(this, AutoRechargeDetailFragment.class);
        }
    }
}
