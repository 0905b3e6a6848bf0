package com.miui.dalmedor.ui.evreza;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts CarKeyAccountSharedWearDataFragment, handing it the intent's extras as its arguments.
 */
public class CarKeyAccountSharedWearDataActivity extends BaseActivity {
    private CarKeyAccountSharedWearDataFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new CarKeyAccountSharedWearDataFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (CarKeyAccountSharedWearDataFragment) ViewUtils.findFragmentByClass(this, CarKeyAccountSharedWearDataFragment.class);
        }
    }
}
