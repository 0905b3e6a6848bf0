/*
 * Shows a list of location names, one string per row. newView inflates the row layout and stores
 * its name TextView in a ViewHolder tag, so bindData can set the text without searching the view
 * tree.
 */
package com.miui.dalmedor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.dalmedor.R;

public class LntSelectLocationListAdapter extends ArrayAdapter<String> {

    public LntSelectLocationListAdapter(Context context) {
        super(context);
    }


    @Override
    public void bindData(View view, int i, String s) {
        // The view must come from newView, because the cast expects the ViewHolder that newView
        // stored as the tag.
        ViewHolder vh = (ViewHolder) view.getTag();
        vh.locationName.setText(s);
    }

    @Override
    public View newView(Context context, String s, ViewGroup viewGroup) {
        // Inflates through the adapter's mContext rather than the context parameter, with no
        // parent.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.trans_card_location_select_list_item, null);
        ViewHolder vh = new ViewHolder();
        vh.locationName = (TextView) v.findViewById(R.id.tv_location_name);
        v.setTag(vh);
        return v;
    }

    static final class ViewHolder {

        TextView locationName;
    }

}
