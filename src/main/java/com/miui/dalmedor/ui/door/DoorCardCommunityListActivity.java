/*
 * Adds DoorCardCommunityFragment with the launch extras as arguments on first creation. After
 * recreation it keeps a reference to the restored instance, found by class through ViewUtils,
 * instead of adding another.
 */
package com.miui.dalmedor.ui.door;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

public class DoorCardCommunityListActivity extends BaseActivity {
    private DoorCardCommunityFragment listFragment;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle == null) {
            this.listFragment = new DoorCardCommunityFragment();
            this.listFragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, this.listFragment, false);
            return;
        }
        this.listFragment = (DoorCardCommunityFragment) ViewUtils.findFragmentByClass(this, DoorCardCommunityFragment.class);
    }
}
