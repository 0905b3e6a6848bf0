package com.miui.dalmedor.ui.records;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import app.ui.records.CardOrderDetailFragment;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts CardOrderDetailFragment (the detail of a card order), handing it the intent's extras as its arguments.
 */
public class CardOrderDetailActivity extends BaseActivity {
    private CardOrderDetailFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new CardOrderDetailFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (CardOrderDetailFragment) ViewUtils.findFragmentByClass(this, CardOrderDetailFragment.class);
        }
    }
}
