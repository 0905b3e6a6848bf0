/*
 * Adapts the flow entries of an order's detail to list rows, each a RecordListItemView that binds
 * one OrderFlow.
 */
package com.miui.dalmedor.ui.records;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.miui.dalmedor.entity.OrderDetailInfo;
import com.miui.dalmedor.ui.ArrayAdapter;
import com.miui.dalmedor.ui.widget.RecordListItemView;

public class OrderFlowAdapter extends ArrayAdapter<OrderDetailInfo.OrderFlow> {

    public OrderFlowAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindData(View convertView, int position, OrderDetailInfo.OrderFlow item) {
        RecordListItemView itemView = (RecordListItemView) convertView;
        itemView.bind(item);
    }

    @Override
    public View newView(Context context, OrderDetailInfo.OrderFlow data, ViewGroup parent) {
        RecordListItemView itemView = new RecordListItemView(context);
        // The sub-value line setting is fixed to Integer.MAX_VALUE, the largest int, once per new
        // row. Every row therefore has it before any binding happens.
        itemView.setTvSubValueLine(Integer.MAX_VALUE);
        return itemView;
    }
}
