package com.miui.dalmedor.ui.evreza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts CarKeyNewSharingFragment, handing it the intent's extras as its arguments.
 */
public class CarKeyNewSharingActivity extends BaseActivity {
    private CarKeyNewSharingFragment fragment;

    public static Intent newIntent(Context context) {
        return new Intent(context, CarKeyNewSharingActivity.class);
    }

    public static Intent createIntent(Context context) {
        return newIntent(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new CarKeyNewSharingFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (CarKeyNewSharingFragment) ViewUtils.findFragmentByClass(this, CarKeyNewSharingFragment.class);
        }
    }
}
