/*
 * Adapts discount strings for swiping card trading records to list rows. newView creates a
 * SwipingCardTradingRecordDiscountListItemView, and bindData writes one string into it, ignoring
 * the position.
 */
package com.miui.dalmedor.ui.records;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.miui.dalmedor.ui.ArrayAdapter;
import com.miui.dalmedor.ui.widget.SwipingCardTradingRecordDiscountListItemView;

public class SwipingCardTradingRecordDiscountListAdapter extends ArrayAdapter<String> {

    public SwipingCardTradingRecordDiscountListAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindData(View convertView, int position, String item) {
        // The cast depends on convertView having been created by newView below, which makes only
        // this view type.
        SwipingCardTradingRecordDiscountListItemView itemView = (SwipingCardTradingRecordDiscountListItemView) convertView;
        itemView.bindDiscount(item);
    }

    @Override
    public View newView(Context context, String data, ViewGroup parent) {
        SwipingCardTradingRecordDiscountListItemView itemView = new SwipingCardTradingRecordDiscountListItemView(context);
        return itemView;
    }
}
