/*
 * Hosts DoorCardSelectFragment, creating it only when there is no saved state. After recreation it
 * reuses the restored instance, found by class, so no duplicate is added.
 */
package com.miui.dalmedor.ui.door;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtil;

public class DoorCardSelectActivity extends BaseActivity {
    private DoorCardSelectFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.noOp(this);

        if (savedInstanceState == null) {
            fragment = new DoorCardSelectFragment();
            ViewUtil.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (DoorCardSelectFragment) ViewUtil.findFragmentByClass(this, DoorCardSelectFragment.class);
        }
    }
}
