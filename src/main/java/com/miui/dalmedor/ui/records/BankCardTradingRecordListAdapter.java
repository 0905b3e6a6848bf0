/*
 * Adapts bank card trading records to list rows. newView creates a BankCardRecordListItemView, and
 * bindData fills a row, new or reused, from one record.
 */
package com.miui.dalmedor.ui.records;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.miui.tsmclient.entity.BankCardTradingRecord;
import com.miui.dalmedor.ui.ArrayAdapter;
import com.miui.dalmedor.ui.widget.BankCardRecordListItemView;

public class BankCardTradingRecordListAdapter extends ArrayAdapter<BankCardTradingRecord> {
    public BankCardTradingRecordListAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindData(View convertView, int position, BankCardTradingRecord item) {
        // The cast relies on convertView coming from newView, which only ever makes a
        // BankCardRecordListItemView.
        BankCardRecordListItemView itemView = (BankCardRecordListItemView) convertView;
        itemView.bindRecord(item);
    }

    @Override
    public View newView(Context context, BankCardTradingRecord data, ViewGroup parent) {
        BankCardRecordListItemView itemView = new BankCardRecordListItemView(context);
        return itemView;
    }
}
