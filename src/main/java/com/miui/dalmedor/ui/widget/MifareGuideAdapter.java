/*
 * Feeds strings into the looping banner pager. Each page inflates mifare_rf_guide and shows its
 * string in the title TextView, while mirroring, caching and clicks come from BannerPagerAdapter.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.miui.dalmedor.R;

public class MifareGuideAdapter extends BannerPagerAdapter<String> {

    public MifareGuideAdapter(Context context) {
        super(context);
    }

    @Override
    public View createItemView() {
        return LayoutInflater.from(context).inflate(R.layout.mifare_rf_guide, null);
    }

    @Override
    public void bindItemView(View itemView, String item, int position) throws Exception {
        TextView titleView = itemView.findViewById(R.id.title);
        titleView.setText(item);
    }
}
