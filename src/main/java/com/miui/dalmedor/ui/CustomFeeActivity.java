/*
 * Hosts a CustomFeeFragment: on first creation it builds one with the launching intent's extras as
 * arguments and adds it, while after recreation it looks up the restored fragment instead of
 * adding a second one.
 */
package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ActivityUtils;

public class CustomFeeActivity extends BaseActivity {

    private CustomFeeFragment customFeeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == savedInstanceState) {
            customFeeFragment = new CustomFeeFragment();
            Bundle bundle = getIntent().getExtras();
            customFeeFragment.setArguments(bundle);
            ActivityUtils.addFragment(this, customFeeFragment, false);
        } else {
            customFeeFragment = (CustomFeeFragment) ActivityUtils.findFragment(this, CustomFeeFragment.class);
        }
    }
}
