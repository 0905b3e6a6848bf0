/*
 * Shows ShortcutSettingsFragment, passing the intent extras as its arguments.
 */
package com.miui.dalmedor.ui.settings;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

public class ShortcutSettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.noOp(this);
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, so adding another would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = new ShortcutSettingsFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        }
    }
}
