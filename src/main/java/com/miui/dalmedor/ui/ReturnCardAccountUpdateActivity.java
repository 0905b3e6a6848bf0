package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.tsmclient.ui.ReturnCardAccountUpdateFragment;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts ReturnCardAccountUpdateFragment (the refund account for an in-wallet card return), handing it the intent's extras as its arguments.
 */
public class ReturnCardAccountUpdateActivity extends BaseActivity {
    private ReturnCardAccountUpdateFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new ReturnCardAccountUpdateFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (ReturnCardAccountUpdateFragment) ViewUtils.findFragmentByClass(this, ReturnCardAccountUpdateFragment.class);
        }
    }
}
