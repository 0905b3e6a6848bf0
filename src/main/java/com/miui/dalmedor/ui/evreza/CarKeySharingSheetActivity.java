package com.miui.dalmedor.ui.evreza;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts CarKeySharingSheetFragment, handing it the intent's extras as its arguments.
 */
public class CarKeySharingSheetActivity extends BaseActivity {
    private CarKeySharingSheetFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new CarKeySharingSheetFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (CarKeySharingSheetFragment) ViewUtils.findFragmentByClass(this, CarKeySharingSheetFragment.class);
        }
    }
}
