/*
 * Lists hot cities as one TextView per CityInfo, showing its mCityName.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CityInfo;
import com.miui.dalmedor.ui.ArrayAdapter;

public class HotCityListAdapter extends ArrayAdapter<CityInfo> {
    public HotCityListAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, CityInfo data, ViewGroup parent) {
        // Inflated without a parent, so the layout's root params are dropped. bindData casts the
        // root to TextView, so the layout root must be one.
        return LayoutInflater.from(context).inflate(R.layout.hot_city, null);
    }

    @Override
    public void bindData(View view, int position, CityInfo data) {
        TextView tv = (TextView) view;
        tv.setText(data.mCityName);
    }
}
