package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts ReturnCardResultFragment (the outcome of returning a transit card), handing it the intent's extras as its arguments.
 */
public class ReturnCardResultActivity extends BaseActivity {
    private ReturnCardResultFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new ReturnCardResultFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (ReturnCardResultFragment) ViewUtils.findFragmentByClass(this, ReturnCardResultFragment.class);
        }
    }
}
