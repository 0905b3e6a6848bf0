/*
 * Shows CheckVersionFragment as the activity content, passing the launching intent's extras as the
 * fragment arguments.
 */
package com.miui.dalmedor.check.version;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

import checkversion.CheckVersionFragment;

public class CheckVersionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on first creation; after recreation the fragment manager restores the
        // existing fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = new CheckVersionFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        }
    }
}
