/*
 * Adapts Tip suggestions into rows that show each tip's name as the title and its address as the
 * subtitle. Unlike the pick-point adapter, it binds from the data argument and adds no click
 * handling.
 */
package com.miui.dalmedor.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.services.help.Tip;
import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.ArrayAdapter;

import java.util.List;

public class SwipingCardLocationMapSearchAdapter extends ArrayAdapter<Tip> {
    public SwipingCardLocationMapSearchAdapter(Context context) {
        super(context);
    }

    public void setData(List<Tip> data) {
        // Copied in; the list is redrawn right away.
        updateData(data);
    }

    @Override
    public View newView(Context context, Tip data, ViewGroup parent) {
        // Inflates with the adapter's stored mContext rather than the context parameter; with
        // attachToRoot false, parent supplies layout params but the view is not added.
        return LayoutInflater.from(mContext).inflate(R.layout.swiping_card_location_map_search_item, parent, false);
    }

    @Override
    public void bindData(View view, int position, Tip data) {
        TextView tv_title = (TextView) view.findViewById(R.id.text_title);
        TextView tv_title_sub = (TextView) view.findViewById(R.id.text_title_sub);

        // Both texts are set on every bind, so a reused row shows only the current tip.
        tv_title.setText(data.getName());
        tv_title_sub.setText(data.getAddress());
    }
}
