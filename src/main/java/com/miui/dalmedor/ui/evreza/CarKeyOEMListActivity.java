package com.miui.dalmedor.ui.evreza;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts OemCarKeyListFragment, handing it the intent's extras as its arguments.
 */
public class CarKeyOEMListActivity extends BaseActivity {
    private OemCarKeyListFragment fragment;

    @Override
    public void onBackPressed() {
        // Back answers 10, so a key list that opened this screen for request 2 closes with it.
        setResult(10);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new OemCarKeyListFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (OemCarKeyListFragment) ViewUtils.findFragmentByClass(this, OemCarKeyListFragment.class);
        }
    }
}
