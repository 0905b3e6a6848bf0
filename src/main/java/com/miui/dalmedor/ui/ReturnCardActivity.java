package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.tsmclient.ui.ReturnCardFragment;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts ReturnCardFragment (returning a transit card for a refund), handing it the intent's extras as its arguments.
 */
public class ReturnCardActivity extends BaseActivity {
    private ReturnCardFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new ReturnCardFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (ReturnCardFragment) ViewUtils.findFragmentByClass(this, ReturnCardFragment.class);
        }
    }
}
