package com.miui.dalmedor.ui.result;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts TransitResultFragment (the result page of a transit card operation), handing it the intent's extras as its arguments.
 */
public class TransitResultActivity extends BaseActivity {
    private TransitResultFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new TransitResultFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (TransitResultFragment) ViewUtils.findFragmentByClass(this, TransitResultFragment.class);
        }
    }
}
