package com.miui.tsmclient.ui.door;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.ui.door.DoorCardActionIssueFragment;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts DoorCardActionIssueFragment, handing it the intent's extras and its link ("extra_data") as
 * its arguments.
 */
public class DoorCardActionIssueActivity extends BaseActivity {
    private DoorCardActionIssueFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new DoorCardActionIssueFragment();
            Bundle args = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
            args.putParcelable("extra_data", getIntent().getData());
            fragment.setArguments(args);
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (DoorCardActionIssueFragment) ViewUtils.findFragmentByClass(this, DoorCardActionIssueFragment.class);
        }
    }
}
