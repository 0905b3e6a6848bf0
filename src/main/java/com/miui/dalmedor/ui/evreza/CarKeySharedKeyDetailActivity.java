package com.miui.dalmedor.ui.evreza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts CarKeySharedKeyDetailFragment, handing it the intent's extras as its arguments.
 */
public class CarKeySharedKeyDetailActivity extends BaseActivity {
    private CarKeySharedKeyDetailFragment fragment;

    /** The arguments of the shared key page ("card_info", "extra_data", "extra_actionbar_title") as extras. */
    public static Intent newIntent(Context context, Bundle args) {
        Intent intent = new Intent(context, CarKeySharedKeyDetailActivity.class);
        intent.putExtras(args);
        return intent;
    }

    public static Intent createIntent(Context context, Bundle args) {
        return newIntent(context, args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new CarKeySharedKeyDetailFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (CarKeySharedKeyDetailFragment) ViewUtils.findFragmentByClass(this, CarKeySharedKeyDetailFragment.class);
        }
    }
}
