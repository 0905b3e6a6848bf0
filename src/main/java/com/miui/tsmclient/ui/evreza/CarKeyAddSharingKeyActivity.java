package com.miui.tsmclient.ui.evreza;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.ui.evreza.CarKeyAddSharingKeyFragment;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts CarKeyAddSharingKeyFragment, handing it the intent's extras as its arguments.
 */
public class CarKeyAddSharingKeyActivity extends BaseActivity {
    private CarKeyAddSharingKeyFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new CarKeyAddSharingKeyFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (CarKeyAddSharingKeyFragment) ViewUtils.findFragmentByClass(this, CarKeyAddSharingKeyFragment.class);
        }
    }
}
