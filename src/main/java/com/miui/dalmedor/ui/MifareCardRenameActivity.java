package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.tsmclient.ui.MifareCardRenameFragment;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts MifareCardRenameFragment (naming a door card), handing it the intent's extras as its arguments.
 */
public class MifareCardRenameActivity extends BaseActivity {
    private MifareCardRenameFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new MifareCardRenameFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (MifareCardRenameFragment) ViewUtils.findFragmentByClass(this, MifareCardRenameFragment.class);
        }
    }
}
