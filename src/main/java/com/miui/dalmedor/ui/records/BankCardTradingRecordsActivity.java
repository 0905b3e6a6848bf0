/*
 * Hosts the bank card trading records list fragment. On first creation it builds the fragment,
 * hands it the launching intent's extras and places it in the content area. When the activity is
 * recreated it reuses the fragment the framework restored instead of adding a second copy.
 */
package com.miui.dalmedor.ui.records;

import android.os.Bundle;

import app.ui.records.TradingRecordsFragment;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtil;

public class BankCardTradingRecordsActivity extends BaseActivity {
    private TradingRecordsFragment recordsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.noOp(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.bank_card_trading_records_title);
        }
        Bundle args = getIntent().getExtras();
        if (savedInstanceState == null) {
            recordsFragment = new TradingRecordsFragment();
            recordsFragment.setArguments(args);
            ViewUtil.replaceContentFragment(this, recordsFragment, false);
        } else {
            recordsFragment = (TradingRecordsFragment) ViewUtil.findFragmentByClass(this, TradingRecordsFragment.class);
        }
    }
}
