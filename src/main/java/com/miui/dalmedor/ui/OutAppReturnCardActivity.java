package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts OutAppReturnCardFragment (returning a card through the issuer's own app), handing it the intent's extras as its arguments.
 */
public class OutAppReturnCardActivity extends BaseActivity {
    private OutAppReturnCardFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new OutAppReturnCardFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (OutAppReturnCardFragment) ViewUtils.findFragmentByClass(this, OutAppReturnCardFragment.class);
        }
    }
}
