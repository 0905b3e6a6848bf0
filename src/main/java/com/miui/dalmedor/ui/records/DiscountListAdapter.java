package com.miui.dalmedor.ui.records;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.miui.dalmedor.ui.ArrayAdapter;
import com.miui.dalmedor.ui.widget.DiscountListItemView;

/**
 * Rows are plain discount strings. newView always builds a DiscountListItemView, which is the type
 * bindData casts to.
 */
public class DiscountListAdapter extends ArrayAdapter<String> {

    public DiscountListAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindData(View convertView, int position, String item) {
        DiscountListItemView itemView = (DiscountListItemView) convertView;
        itemView.bindDiscount(item);
    }

    @Override
    public View newView(Context context, String data, ViewGroup parent) {
        DiscountListItemView itemView = new DiscountListItemView(context);
        return itemView;
    }
}
