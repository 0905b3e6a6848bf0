/*
 * Shows DoorCardCommunitySearchFragment with the launch extras as arguments. It adds the fragment
 * on first creation and looks up the restored instance after recreation. It also asks the window
 * to keep the soft keyboard visible whenever window focus changes.
 */
package com.miui.dalmedor.ui.door;

import android.os.Bundle;
import android.view.WindowManager;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.tsmclient.ui.door.DoorCardCommunitySearchFragment;

public class DoorCardCommunitySearchActivity extends BaseActivity {
    private DoorCardCommunitySearchFragment searchFragment;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle == null) {
            this.searchFragment = new DoorCardCommunitySearchFragment();
            this.searchFragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, this.searchFragment, false);
            return;
        }
        // The cast assumes the lookup returns a DoorCardCommunitySearchFragment or null.
        this.searchFragment = (DoorCardCommunitySearchFragment) ViewUtils.findFragmentByClass(this, DoorCardCommunitySearchFragment.class);
    }

    @Override
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        // It is requested on every window focus change, both gained and lost.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
