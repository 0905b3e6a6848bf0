package com.miui.tsmclient.ui.nfc;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.ui.nfc.NfcCardHandlerFragment;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts NfcCardHandlerFragment, handing it the intent's extras as its arguments.
 */
public class NfcReadCardActivity extends BaseActivity {
    private NfcCardHandlerFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new NfcCardHandlerFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (NfcCardHandlerFragment) ViewUtils.findFragmentByClass(this, NfcCardHandlerFragment.class);
        }
    }
}
