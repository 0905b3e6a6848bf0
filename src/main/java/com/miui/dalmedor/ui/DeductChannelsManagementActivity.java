package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtil;

/**
 * The auto-recharge deduct channels (the settings entry opens it): hosts AutoDeductChannelFragment,
 * which opens each channel's signed contracts.
 */
public class DeductChannelsManagementActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.setupActivity(this);
        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            AutoDeductChannelFragment fragment = new AutoDeductChannelFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtil.replaceContentFragment(this, fragment, false);
        }
    }
}
