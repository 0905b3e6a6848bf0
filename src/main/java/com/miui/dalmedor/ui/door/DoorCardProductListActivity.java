/*
 * Hosts DoorCardProductListFragment. On a fresh start it installs a new fragment as the content.
 * After recreation it finds the fragment the system restored, by its class, instead of adding a
 * second copy.
 */
package com.miui.dalmedor.ui.door;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtil;

public class DoorCardProductListActivity extends BaseActivity {
    private DoorCardProductListFragment fragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.noOp(this);

        if (savedInstanceState == null) {
            fragment = new DoorCardProductListFragment();
            ViewUtil.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (DoorCardProductListFragment) ViewUtil.findFragmentByClass(this, DoorCardProductListFragment.class);
        }
    }
}
