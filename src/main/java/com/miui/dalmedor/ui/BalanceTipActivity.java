/*
 * Shows a balance-entry screen by creating a BalanceTipFragment, giving it the launch intent's
 * extras as arguments and placing it through UiUtils.replaceFragment.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.os.Bundle;

import com.miui.dalmedor.util.UiUtils;

public class BalanceTipActivity extends BaseActivity {
    public static final String KEY_BALANCE = "balance";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.setSwipeBackDisabled(this);
        BalanceTipFragment fragment = new BalanceTipFragment();
        // Caller extras become the fragment's arguments unchanged.
        fragment.setArguments(getIntent().getExtras());
        UiUtils.replaceFragment(this, fragment, false);
    }
}
