package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts IssuedTransCardListFragment, handing it the intent's extras as its arguments.
 */
public class IssuedTransCardListActivity extends BaseActivity {
    private IssuedTransCardListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new IssuedTransCardListFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (IssuedTransCardListFragment) ViewUtils.findFragmentByClass(this, IssuedTransCardListFragment.class);
        }
    }
}
