package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts TransferOutIntroFragment (moving a transit card off this phone), handing it the intent's extras as its arguments.
 */
public class TransferOutIntroActivity extends BaseActivity {
    private TransferOutIntroFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new TransferOutIntroFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (TransferOutIntroFragment) ViewUtils.findFragmentByClass(this, TransferOutIntroFragment.class);
        }
    }
}
