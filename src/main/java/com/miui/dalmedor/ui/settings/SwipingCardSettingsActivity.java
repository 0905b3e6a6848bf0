package com.miui.dalmedor.ui.settings;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts SwipingCardSettingsFragment, handing it the intent's extras as its arguments.
 */
public class SwipingCardSettingsActivity extends BaseActivity {
    private SwipingCardSettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new SwipingCardSettingsFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (SwipingCardSettingsFragment) ViewUtils.findFragmentByClass(this, SwipingCardSettingsFragment.class);
        }
    }
}
