/*
 * Hosts ReadMifareCardFragment, giving it the launch intent's extras. Each later intent delivered
 * to onNewIntent is forwarded to the fragment's handleNfcIntent.
 */
package com.miui.dalmedor.ui.door;

import android.content.Intent;
import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtil;

public class ReadMifareCardActivity extends BaseActivity {
    private ReadMifareCardFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            fragment = new ReadMifareCardFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtil.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (ReadMifareCardFragment) ViewUtil.findFragmentByClass(this, ReadMifareCardFragment.class);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With no fragment reference held, the new intent is not forwarded.
        if (fragment != null) {
            fragment.handleNfcIntent(intent);
        }
    }
}
