/*
 * Adapter for a list of name strings: each row is inflated from the name option layout, and its
 * text view shows the string at that position.
 */
package com.miui.tsmclient.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.tsmclient.R;
import com.miui.dalmedor.ui.ArrayAdapter;

public class MifareCardNameListAdapter extends ArrayAdapter<String> {
    private LayoutInflater mLayoutInflater;

    public MifareCardNameListAdapter(Context context) {
        super(context);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, String item, ViewGroup parent) {
        // With attachToRoot false, the inflated row gets layout params from the parent but is not
        // added to it, so the row itself is returned.
        return mLayoutInflater.inflate(R.layout.mifare_card_name_option_item, parent, false);
    }

    @Override
    public void bindData(View itemView, int position, String item) {
        // Looks up the row's text view again on every bind, since no view holder is kept.
        TextView textView = (TextView) itemView.findViewById(R.id.name_item);
        textView.setText(item);
    }
}
