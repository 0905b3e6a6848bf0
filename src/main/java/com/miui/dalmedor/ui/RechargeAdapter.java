package com.miui.dalmedor.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.miui.dalmedor.entity.FeeInfo;
import com.miui.dalmedor.ui.widget.RechargeFeeItemView;

/**
 * Adapter for the recharge fee grid: one RechargeFeeItemView per fee of the card.
 */
public class RechargeAdapter extends ArrayAdapter<FeeInfo> {

    public RechargeAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, FeeInfo feeInfo, ViewGroup parent) {
        return new RechargeFeeItemView(context);
    }

    @Override
    public void bindData(View view, int position, FeeInfo feeInfo) {
        ((RechargeFeeItemView) view).bind(feeInfo);
    }
}
