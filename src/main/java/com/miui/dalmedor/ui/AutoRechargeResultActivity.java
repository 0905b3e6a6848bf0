/*
 * Hosts the auto-recharge success fragment with the intent extras as its arguments.
 */
package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtil;

public class AutoRechargeResultActivity extends BaseActivity {
    AutoRechargeSuccessFragment resultFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation. After recreation the restored one is found
        // by class.
        if (savedInstanceState == null) {
            resultFragment = new AutoRechargeSuccessFragment();
            resultFragment.setArguments(getIntent().getExtras());
            ViewUtil.replaceContentFragment(this, resultFragment, false);
        } else {
            resultFragment = (AutoRechargeSuccessFragment) ViewUtil.findFragmentByClass(this, AutoRechargeSuccessFragment.class);
        }
    }
}
