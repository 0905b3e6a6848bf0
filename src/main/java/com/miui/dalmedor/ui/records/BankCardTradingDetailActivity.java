/*
 * Hosts a trading record detail fragment in the content area and sends back navigation to it. On a
 * first launch onCreate builds the fragment with the intent extras as its arguments. After
 * recreation it looks up the fragment the framework restored, so detailFragment is the same handle
 * that onBackPressed and onNewIntent use.
 */
package com.miui.dalmedor.ui.records;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import app.ui.records.TradingRecordDetailFragment;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtil;

public class BankCardTradingDetailActivity extends BaseActivity {
    private TradingRecordDetailFragment detailFragment;

    @Override
    public void onBackPressed() {
        // When no fragment was found, back falls through to the default activity behavior;
        // otherwise the fragment decides how to handle it.
        if (detailFragment == null) {
            super.onBackPressed();
        } else {
            detailFragment.handleBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.noOp(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.bank_card_trading_records_detail_title);
        }
        Bundle args = getIntent().getExtras();
        if (savedInstanceState == null) {
            detailFragment = new TradingRecordDetailFragment();
            detailFragment.setArguments(args);
            ViewUtil.replaceContentFragment(this, detailFragment, false);
        } else {
            detailFragment = (TradingRecordDetailFragment) ViewUtil.findFragmentByClass(this, TradingRecordDetailFragment.class);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent goes to the fragment already on screen rather than a new fragment being
        // built for it.
        detailFragment.handleNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar Up button takes the same path as the back key, so the fragment gets to
        // handle it too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
