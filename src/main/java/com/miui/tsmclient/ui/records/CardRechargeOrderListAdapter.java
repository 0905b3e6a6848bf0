/*
 * Adapts recharge orders for a list by creating a fresh RecordListItemView for each row and
 * filling it through updateView.
 */
package com.miui.tsmclient.ui.records;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.miui.dalmedor.entity.RechargeOrderInfo;
import com.miui.dalmedor.ui.ArrayAdapter;
import com.miui.dalmedor.ui.widget.RecordListItemView;

public class CardRechargeOrderListAdapter extends ArrayAdapter<RechargeOrderInfo> {
    public CardRechargeOrderListAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, RechargeOrderInfo item, ViewGroup parent) {
        return new RecordListItemView(context);
    }

    /**
     * The cast holds because newView only creates RecordListItemView rows.
     */
    @Override
    public void bindData(View view, int position, RechargeOrderInfo rechargeOrderInfo) {
        ((RecordListItemView) view).updateView(rechargeOrderInfo);
    }
}
