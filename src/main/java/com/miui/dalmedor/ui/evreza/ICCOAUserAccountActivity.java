package com.miui.dalmedor.ui.evreza;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts XiaomiAccountFragment, handing it the intent's extras as its arguments.
 */
public class ICCOAUserAccountActivity extends BaseActivity {
    private XiaomiAccountFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new XiaomiAccountFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (XiaomiAccountFragment) ViewUtils.findFragmentByClass(this, XiaomiAccountFragment.class);
        }
    }
}
