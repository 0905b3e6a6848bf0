package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.ui.widget.ChildCardListFragment;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.tsmclient.ui.BaseTransitCardListFragment;

/**
 * Hosts CardListFragment, handing it the intent's extras as its arguments; with the extra "child"
 * (a card that holds child cards, opened from the card list) it hosts ChildCardListFragment.
 */
public class CardListActivity extends BaseActivity {
    private BaseTransitCardListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean child = getIntent().getBooleanExtra("child", false);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = child ? new ChildCardListFragment() : new CardListFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (BaseTransitCardListFragment) ViewUtils.findFragmentByClass(this,
                    child ? ChildCardListFragment.class : CardListFragment.class);
        }
    }
}
