/*
 * Hosts BindBankCardFinishedFragment and routes the back key through it, so leaving the screen
 * returns its result.
 */
package com.miui.dalmedor.ui.bankcard;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

public class BindBankCardFinishedActivity extends BaseActivity {
    private BindBankCardFinishedFragment finishedFragment;

    @Override
    public void onBackPressed() {
        if (finishedFragment != null) {
            finishedFragment.finishWithResult();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            finishedFragment = new BindBankCardFinishedFragment();
            finishedFragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, finishedFragment, false);
            return;
        }
        // After recreation, the restored fragment is found by class so that back presses reach it
        // again.
        finishedFragment = (BindBankCardFinishedFragment) ViewUtils.findFragmentByClass(this, BindBankCardFinishedFragment.class);
    }
}
