/*
 * Hosts the auto repair fragment. On first creation it passes the launching intent's extras as the
 * fragment's arguments, and after recreation it finds the restored instance. Unlike the records
 * activities, it passes true as the last argument to replaceContentFragment.
 */
package com.miui.dalmedor.ui.repair;

import android.os.Bundle;

import tsm.autorepair.AutoRepairFragment;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtil;

public class AutoRepairActivity extends BaseActivity {
    private AutoRepairFragment repairFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.noOp(this);
        if (savedInstanceState == null) {
            repairFragment = new AutoRepairFragment();
            repairFragment.setArguments(getIntent().getExtras());
            ViewUtil.replaceContentFragment(this, repairFragment, true);
        } else {
            repairFragment = (AutoRepairFragment) ViewUtil.findFragmentByClass(this, AutoRepairFragment.class);
        }
    }
}
