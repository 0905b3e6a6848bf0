package com.miui.dalmedor.ui.nfc;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.UiUtils;

/**
 * Hosts NfcBankCardRecordFragment, handing it the intent's extras (the card's "trade_log") as its arguments.
 */
public class NfcBankCardRecordActivity extends BaseActivity {
    private NfcBankCardRecordFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new NfcBankCardRecordFragment();
            fragment.setArguments(getIntent().getExtras());
            UiUtils.replaceFragment(this, fragment, false);
        } else {
            fragment = (NfcBankCardRecordFragment) getFragmentManager().findFragmentByTag(NfcBankCardRecordFragment.class.getName());
        }
    }
}
