/*
 * Turns each discount string in the list into a row that shows that one entry. The class keeps no
 * fields, so all list state lives in the base ArrayAdapter.
 */
package com.miui.dalmedor.ui.records;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.miui.dalmedor.ui.ArrayAdapter;
import com.miui.dalmedor.ui.widget.SwipingCardTradingRecordDiscountListItemView;

/**
 * Rows are plain discount strings. newView always builds a SwipingCardTradingRecordDiscountListItemView, which is the type
 * bindData casts to.
 */
public class DiscountListAdapter extends ArrayAdapter<String> {

    public DiscountListAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindData(View convertView, int position, String item) {
        SwipingCardTradingRecordDiscountListItemView itemView = (SwipingCardTradingRecordDiscountListItemView) convertView;
        // Each row shows exactly one discount, and the position argument is not used.
        itemView.bindDiscount(item);
    }

    @Override
    public View newView(Context context, String data, ViewGroup parent) {
        // The data argument is ignored, so every row starts from the same empty view and gets its
        // text only in bindData.
        SwipingCardTradingRecordDiscountListItemView itemView = new SwipingCardTradingRecordDiscountListItemView(context);
        return itemView;
    }
}
