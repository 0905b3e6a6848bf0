/*
 * Hosts DoorCardVerifySmsFragment, handing it the launch intent's extras when first created. After
 * recreation it looks the restored instance up by class, so no duplicate fragment is added.
 */
package com.miui.dalmedor.ui.door;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.tsmclient.ui.door.DoorCardVerifySmsFragment;

public class VerifyMifareSmsActivity extends BaseActivity {
    private DoorCardVerifySmsFragment fragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            fragment = new DoorCardVerifySmsFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtil.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (DoorCardVerifySmsFragment) ViewUtil.findFragmentByClass(this, DoorCardVerifySmsFragment.class);
        }
    }
}
