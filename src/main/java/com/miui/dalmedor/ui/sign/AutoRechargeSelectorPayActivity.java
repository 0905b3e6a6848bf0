/*
 * Hosts a single DranoNexFragment and hands it the launching intent's extras as its arguments.
 */
package com.miui.dalmedor.ui.sign;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

import dranonex.DranoNexFragment;

public class AutoRechargeSelectorPayActivity extends BaseActivity {

    private DranoNexFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.noOp(this);

        // Only a fresh start creates the fragment. After recreation, the restored instance is
        // looked up instead, so a second copy is never added.
        if (savedInstanceState == null) {
            fragment = new DranoNexFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (DranoNexFragment) ViewUtils.findFragmentByClass(this, DranoNexFragment.class);
        }
    }
}
