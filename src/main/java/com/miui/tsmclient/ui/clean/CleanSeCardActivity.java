package com.miui.tsmclient.ui.clean;

import android.os.Bundle;

import clean.se.card.CleanSeCardFragment;
import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts CleanSeCardFragment, handing it the intent's extras as its arguments.
 */
public class CleanSeCardActivity extends BaseActivity {
    private CleanSeCardFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new CleanSeCardFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (CleanSeCardFragment) ViewUtils.findFragmentByClass(this, CleanSeCardFragment.class);
        }
    }
}
