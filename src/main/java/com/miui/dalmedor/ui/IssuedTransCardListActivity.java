package com.miui.dalmedor.ui;

import android.content.Intent;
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
            showCards(getIntent());
        } else {
            fragment = (IssuedTransCardListFragment) ViewUtils.findFragmentByClass(this, IssuedTransCardListFragment.class);
        }
    }

    /** A running list (reached with CLEAR_TOP|SINGLE_TOP) shows the card the new intent names. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showCards(intent);
    }

    private void showCards(Intent intent) {
        fragment = new IssuedTransCardListFragment();
        fragment.setArguments(intent.getExtras());
        ViewUtils.replaceContentFragment(this, fragment, false);
    }
}
