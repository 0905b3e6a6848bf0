/*
 * Hosts CardLocationMapPickPointFragment with the intent extras, lets its window show over the
 * lock screen, and sends back presses to the fragment.
 */
package com.miui.dalmedor.ui.settings;

import android.os.Bundle;
import android.view.WindowManager;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.tsmclient.ui.settings.CardLocationMapPickPointFragment;
import com.miui.dalmedor.util.ViewUtils;

import settings.ActionBarConfig;

public class SwipingCardLocationMapPickPointActivity extends BaseActivity {
    CardLocationMapPickPointFragment pickPointFragment;

    @Override
    public void onBackPressed() {
        // The default back action runs only when no fragment reference is held; otherwise the
        // fragment's handleBackPressed decides what happens.
        if (pickPointFragment == null) {
            super.onBackPressed();
        } else {
            pickPointFragment.handleBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SHOW_WHEN_LOCKED lets this window appear above the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (savedInstanceState == null) {
            pickPointFragment = new CardLocationMapPickPointFragment();
            pickPointFragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, pickPointFragment, false);
        } else {
            // On recreation the restored fragment is found by class, so back presses still reach
            // it.
            pickPointFragment = (CardLocationMapPickPointFragment) ViewUtils.findFragmentByClass(this, CardLocationMapPickPointFragment.class);
        }
    }

    @Override
    protected ActionBarConfig buildResponsiveConfig() {
        // Replaces the inherited responsive action bar configuration with a fixed width value of
        // 600 and zero padding.
        return new ActionBarConfig.Builder().setWidth(600).setPadding(0, 0).build();
    }
}
