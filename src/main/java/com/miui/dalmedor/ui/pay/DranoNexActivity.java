/*
 * Hosts a DranoNexFragment and passes it this activity's intent extras as its arguments.
 */
package com.miui.dalmedor.ui.pay;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

import payment.cashier.DranoNexFragment;

public class DranoNexActivity extends BaseActivity{

    private DranoNexFragment cashierFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.noOp(this);

        // Only on a fresh start; after recreation the fragment manager restores the fragment, and
        // cashierFragment stays null.
        if (savedInstanceState == null) {
            cashierFragment = new DranoNexFragment();
            cashierFragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(DranoNexActivity.this, cashierFragment, false);
        }
    }
}
