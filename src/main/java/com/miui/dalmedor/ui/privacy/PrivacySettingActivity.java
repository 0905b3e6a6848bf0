/*
 * Hosts PrivacySettingsFragment as the content and lays the screen out with the bottom banner
 * configuration. The fragment is created on a fresh start and recovered by class after recreation.
 */
package com.miui.dalmedor.ui.privacy;

import android.os.Bundle;

import app.privacy.PrivacySettingsFragment;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.DisplayUtils;
import com.miui.dalmedor.util.ViewUtils;

import settings.ActionBarConfig;

public class PrivacySettingActivity extends BaseActivity {
    private PrivacySettingsFragment fragment;

    @Override  // com.miui.dalmedor.ui.BaseActivity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The null check keeps recreation from adding a second fragment instance.
        if (bundle == null) {
            this.fragment = new PrivacySettingsFragment();
            ViewUtils.replaceContentFragment(this, this.fragment, false);
            return;
        }
        this.fragment = (PrivacySettingsFragment) ViewUtils.findFragmentByClass(this, PrivacySettingsFragment.class);
    }

    @Override  // com.miui.dalmedor.ui.BaseActivity
    protected ActionBarConfig buildResponsiveConfig() {
        return DisplayUtils.buildBottomBannerConfig();
    }
}
