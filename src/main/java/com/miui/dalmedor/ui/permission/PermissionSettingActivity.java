/*
 * Shows the permission manager screen by hosting a PermissionManagerFragment as the activity
 * content.
 */
package com.miui.dalmedor.ui.permission;

import android.os.Bundle;

import app.permission.PermissionManagerFragment;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

public class PermissionSettingActivity extends BaseActivity {
    private PermissionManagerFragment fragment;

    @Override  // com.miui.dalmedor.ui.BaseActivity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A null bundle means a fresh start, so the fragment is created and installed. After
        // recreation the fragment manager has already restored it, so it is looked up by class and
        // not added a second time.
        if (bundle == null) {
            this.fragment = new PermissionManagerFragment();
            ViewUtils.replaceContentFragment(this, this.fragment, false);
            return;
        }
        this.fragment = (PermissionManagerFragment) ViewUtils.findFragmentByClass(this, PermissionManagerFragment.class);
    }
}
