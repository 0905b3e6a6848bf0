package com.miui.dalmedor.ui;

import android.content.Intent;
import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts MifareCardIssueFragment, handing it the intent's extras as its arguments; a tag held to
 * the phone while it polls comes back as a new intent and goes to the fragment.
 */
public class NewMifareCardActivity extends BaseActivity {
    private MifareCardIssueFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new MifareCardIssueFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (MifareCardIssueFragment) ViewUtils.findFragmentByClass(this, MifareCardIssueFragment.class);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (fragment != null) {
            fragment.onNewIntent(intent);
        }
    }
}
