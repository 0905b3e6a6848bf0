package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtils;
import com.miui.tsmclient.ui.NewMifareCardFragment;

/**
 * Hosts NewMifareCardFragment, handing it the intent's extras as its arguments.
 */
public class NewMifareCardActivity extends BaseActivity {
    private NewMifareCardFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new NewMifareCardFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (NewMifareCardFragment) ViewUtils.findFragmentByClass(this, NewMifareCardFragment.class);
        }
    }
}
