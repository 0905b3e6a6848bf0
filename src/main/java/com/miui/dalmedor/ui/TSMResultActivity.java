package com.miui.dalmedor.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.DateUtils;

/**
 * The outcome of a card recharge: the card's name and the amount put on it ("recharge_amount", in
 * fen). The done button closes the page.
 */
public class TSMResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tsm_result_activity);
        CardInfo cardInfo = getIntent().getParcelableExtra("card_info");
        int rechargeAmount = getIntent().getIntExtra("recharge_amount", 0);

        TextView titleView = findViewById(R.id.result_title);
        titleView.setText(R.string.tsm_result_recharge_success);
        TextView detailView = findViewById(R.id.result_detail);
        detailView.setText(getString(R.string.tsm_result_recharge_detail,
                cardInfo != null ? cardInfo.mCardName : "", DateUtils.formatAmount(rechargeAmount)));
        findViewById(R.id.result_done).setOnClickListener(v -> finish());
    }
}
