/*
 * Shows OneClickCardListFragment with the launch extras on a fresh start. After recreation it
 * looks the restored fragment up by class rather than adding a second one.
 */
package com.miui.dalmedor.ui.bankcard;

import android.os.Bundle;

import app.bankcard2.OneClickCardListFragment;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

public class Token2OneClickCardBindingActivity extends BaseActivity {
    private OneClickCardListFragment oneClickFragment;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle == null) {
            oneClickFragment = new OneClickCardListFragment();
            oneClickFragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, oneClickFragment, false);
            return;
        }

        // Only the reference is recovered here; the fragment itself was re-added by the framework.
        oneClickFragment = (OneClickCardListFragment) ViewUtils.findFragmentByClass(this, OneClickCardListFragment.class);
    }
}
