/*
 * A plain preference drawn as a thin white bar: on each bind it paints the row white and forces
 * its layout params to full width and a fixed height, converting dp to pixels with DensityUtils.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.miui.dalmedor.util.DensityUtils;

public class SingleSummaryPreference extends Preference {
    public SingleSummaryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View itemView = holder.itemView;
        // The 14 dp height replaces any layout params on each bind.
        itemView.setBackgroundColor(Color.WHITE);
        int heightPx = DensityUtils.dpToPx(getContext(), (float) 14);
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
    }
}
