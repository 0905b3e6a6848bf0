/*
 * Hosts the landscape swipe-card settings fragment as a page with swipe-back disabled and a custom
 * opening animation.
 */
package com.miui.tsmclient.ui.settings;

import android.os.Bundle;
import android.view.WindowManager;

import com.miui.tsmclient.R;
import com.miui.dalmedor.util.UiUtils;

import miui.app.Activity;

public class SwipingCardLandscapeSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.setSwipeBackDisabled(this);
        overridePendingTransition(R.anim.task_open_enter, 0);
        // Lets the page dismiss the keyguard when it comes up.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);


        SwipingCardLandscapeSettingsFragment fragment = new SwipingCardLandscapeSettingsFragment();
        // The launching intent's extras become the fragment arguments, where the fragment looks up
        // KEY_CARD_LIST.
        fragment.setArguments(getIntent().getExtras());
        UiUtils.replaceFragment(this, fragment, false);
    }
}
