package com.miui.tsmclient.ui.clean;

import android.os.Bundle;

import clean.se.card.CleanSeCardFailFragment;
import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts CleanSeCardFailFragment, handing it the intent's extras as its arguments.
 */
public class CleanSeCardFailActivity extends BaseActivity {
    private CleanSeCardFailFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new CleanSeCardFailFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (CleanSeCardFailFragment) ViewUtils.findFragmentByClass(this, CleanSeCardFailFragment.class);
        }
    }
}
