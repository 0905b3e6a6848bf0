/*
 * Shows the MIFARE calibration fragment, passing it the intent extras.
 */
package com.miui.dalmedor.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miui.dalmedor.util.ViewUtil;

public class CalibrateMifareRfParamsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only without saved state; after recreation the framework keeps the
        // restored one.
        if (savedInstanceState == null) {
            Fragment f = new MifareCalibrateFragment();
            f.setArguments(getIntent().getExtras());
            ViewUtil.replaceContentFragment(this, f, false);
        }
    }
}
