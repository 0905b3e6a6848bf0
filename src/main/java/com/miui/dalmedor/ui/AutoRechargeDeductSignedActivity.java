/*
 * Hosts the fragment for a signed auto-recharge deduction, handing it the intent extras. Back and
 * the home button are routed to that fragment, which is found again after the activity is
 * recreated.
 */
package com.miui.dalmedor.ui;

import android.os.Bundle;
import android.view.MenuItem;

import com.miui.dalmedor.util.ViewUtil;

public class AutoRechargeDeductSignedActivity extends BaseActivity {

    private AutoRechargeDeductSignedFragment deductSignedFragment;

    @Override
    public void onBackPressed() {
        if (deductSignedFragment != null) {
            deductSignedFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtil.setupActivity(this);

        // A fresh fragment is made only on first creation. After recreation the framework has
        // restored it, so it is looked up by class instead of adding a second one.
        if (savedInstanceState == null) {
            deductSignedFragment = new AutoRechargeDeductSignedFragment();
            deductSignedFragment.setArguments(getIntent().getExtras());
            ViewUtil.replaceContentFragment(this, deductSignedFragment, false);
        } else {
            deductSignedFragment = (AutoRechargeDeductSignedFragment) ViewUtil.findFragmentByClass(this, AutoRechargeDeductSignedFragment.class);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home takes the same path as the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
