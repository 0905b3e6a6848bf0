package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts TransferInIntroFragment (the transfer-in intro of a cloud card), handing it the intent's extras as its arguments.
 */
public class TransferInIntroActivity extends BaseActivity {
    private TransferInIntroFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new TransferInIntroFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (TransferInIntroFragment) ViewUtils.findFragmentByClass(this, TransferInIntroFragment.class);
        }
    }
}
