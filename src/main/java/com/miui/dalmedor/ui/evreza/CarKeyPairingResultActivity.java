package com.miui.dalmedor.ui.evreza;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts CarKeyPairingResultFragment, handing it the intent's extras as its arguments.
 * Back goes to the fragment, which ends the flow with its own result.
 */
public class CarKeyPairingResultActivity extends BaseActivity {
    private CarKeyPairingResultFragment fragment;

    @Override
    public void onBackPressed() {
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new CarKeyPairingResultFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (CarKeyPairingResultFragment) ViewUtils.findFragmentByClass(this, CarKeyPairingResultFragment.class);
        }
    }
}
