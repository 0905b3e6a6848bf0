package com.miui.tsmclient.ui.evreza;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.ui.evreza.CarKeyConfirmSharingFragment;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts CarKeyConfirmSharingFragment, handing it the intent's extras as its arguments.
 */
public class CarKeyConfirmSharingActivity extends BaseActivity {
    private CarKeyConfirmSharingFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new CarKeyConfirmSharingFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (CarKeyConfirmSharingFragment) ViewUtils.findFragmentByClass(this, CarKeyConfirmSharingFragment.class);
        }
    }
}
