package com.miui.dalmedor.ui.evreza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts SharingPrivilegeFragment, handing it the intent's extras as its arguments.
 */
public class CarKeySharingProfileActivity extends BaseActivity {
    private SharingPrivilegeFragment fragment;

    public static Intent createIntent(Context context) {
        return new Intent(context, CarKeySharingProfileActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new SharingPrivilegeFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (SharingPrivilegeFragment) ViewUtils.findFragmentByClass(this, SharingPrivilegeFragment.class);
        }
    }
}
