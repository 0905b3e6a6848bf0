/*
 * Hosts the Mi Pay more-settings fragment and passes it the intent extras.
 */
package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtils;

public class MiPayMoreSettingsActivity extends BaseActivity {
    private MiPayMoreSettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is created only on a fresh start; after recreation the restored instance is
        // looked up instead, so none is added twice.
        if (savedInstanceState == null) {
            settingsFragment = new MiPayMoreSettingsFragment();
            if (getIntent() != null) {
                settingsFragment.setArguments(getIntent().getExtras());
            }
            ViewUtils.addFragment(this, settingsFragment, false);
        } else {
            settingsFragment = (MiPayMoreSettingsFragment) ViewUtils.findFragment(this, MiPayMoreSettingsFragment.class);
        }
    }
}
