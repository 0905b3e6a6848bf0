/*
 * Shows SwipingLocationListFragment with the intent extras as its arguments, and keeps a reference
 * to it across recreation.
 */
package com.miui.dalmedor.ui.settings;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

public class SwipingCardLocationListActivity extends BaseActivity {
    private SwipingLocationListFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            listFragment = new SwipingLocationListFragment();
            listFragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, listFragment, false);
        } else {
            // After recreation the restored instance is looked up by class instead of being
            // created again, so listFragment points at the fragment actually shown.
            listFragment = (SwipingLocationListFragment) ViewUtils.findFragmentByClass(this, SwipingLocationListFragment.class);
        }
    }
}
