/*
 * Hosts CustomTimeSettingsFragment with the intent extras and hands every back press to it.
 */
package com.miui.dalmedor.ui.settings;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.tsmclient.ui.settings.CustomTimeSettingsFragment;
import com.miui.dalmedor.util.ViewUtils;

public class SwipingCardSettingsCustomTimeActivity extends BaseActivity {
    private CustomTimeSettingsFragment fragment;

    @Override
    public void onBackPressed() {
        if (fragment != null) {
            fragment.confirmExitWithoutSaving();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.noOp(this);
        if (savedInstanceState == null) {
            fragment = new CustomTimeSettingsFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            // After recreation the fragment is found by class, so back presses still reach it.
            fragment = (CustomTimeSettingsFragment) ViewUtils.findFragmentByClass(this, CustomTimeSettingsFragment.class);
        }
    }
}
