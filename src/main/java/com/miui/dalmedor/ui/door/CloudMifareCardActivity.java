/*
 * Shows CloudMifareCardBackupFragment with the launch extras as its arguments and adds it only on
 * first creation. After recreation the fragment manager's restored instance is used, so no second
 * copy is added.
 */
package com.miui.dalmedor.ui.door;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

public class CloudMifareCardActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ViewUtils.noOp(this);
        if (bundle == null) {
            Fragment cloudMifareCardBackupFragment = new CloudMifareCardBackupFragment();
            cloudMifareCardBackupFragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, cloudMifareCardBackupFragment, false);
        }
    }
}
