package com.miui.dalmedor.ui.nfc;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.UiUtils;

/**
 * Hosts NfcTransCardRecordFragment, handing it the intent's extras (the card's "trade_log") as its arguments.
 */
public class NfcTransCardRecordActivity extends BaseActivity {
    private NfcTransCardRecordFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new NfcTransCardRecordFragment();
            fragment.setArguments(getIntent().getExtras());
            UiUtils.replaceFragment(this, fragment, false);
        } else {
            fragment = (NfcTransCardRecordFragment) getFragmentManager().findFragmentByTag(NfcTransCardRecordFragment.class.getName());
        }
    }
}
