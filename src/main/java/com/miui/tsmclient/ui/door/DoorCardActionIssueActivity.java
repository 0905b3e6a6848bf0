package com.miui.tsmclient.ui.door;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.ui.door.DoorCardActionIssueFragment;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts DoorCardActionIssueFragment, handing it the intent's extras as its arguments.
 */
public class DoorCardActionIssueActivity extends BaseActivity {
    private DoorCardActionIssueFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new DoorCardActionIssueFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (DoorCardActionIssueFragment) ViewUtils.findFragmentByClass(this, DoorCardActionIssueFragment.class);
        }
    }
}
