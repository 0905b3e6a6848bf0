/*
 * Hosts the card trade record fragment and lets it own the options menu. Both menu callbacks are
 * forwarded to contentFragment, so the activity adds no items or handling of its own. The fragment
 * is created with the intent extras on first launch and looked up again after recreation.
 */
package com.miui.dalmedor.ui.records;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.ui.records.CardTradeRecordFragment;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtil;

import miuix.appcompat.app.Fragment;

public class CardPurchaseRecordActivity extends BaseActivity {
    private Fragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.noOp(this);
        Bundle args = getIntent().getExtras();
        if (savedInstanceState == null) {
            contentFragment = new CardTradeRecordFragment();
            contentFragment.setArguments(args);
            ViewUtil.replaceContentFragment(this, contentFragment, false);
        } else {
            contentFragment = (Fragment) ViewUtil.findFragmentByClass(this, CardTradeRecordFragment.class);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The fragment's return value is passed on unchanged, and it decides whether the menu is
        // shown.
        return contentFragment.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return contentFragment.onOptionsItemSelected(item);
    }
}
