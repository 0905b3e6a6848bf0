/*
 * Hosts UniSettingsFragment with the intent extras, finds it again by class after recreation, and
 * takes its responsive action bar configuration from DisplayUtils.buildBottomBannerConfig.
 */
package com.miui.dalmedor.ui.settings;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.DisplayUtils;
import com.miui.dalmedor.util.ViewUtils;

import settings.ActionBarConfig;

public class UniSettingsActivity extends BaseActivity {
    private UniSettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.noOp(this);
        // Only on first creation, since the fragment manager restores the fragment after
        // recreation.
        if (savedInstanceState == null) {
            fragment = new UniSettingsFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (UniSettingsFragment) ViewUtils.findFragmentByClass(this, UniSettingsFragment.class);
        }
    }

    @Override
    protected ActionBarConfig buildResponsiveConfig() {
        // Uses the shared bottom banner configuration instead of the inherited one.
        return DisplayUtils.buildBottomBannerConfig();
    }
}
