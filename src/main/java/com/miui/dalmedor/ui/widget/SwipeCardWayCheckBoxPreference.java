/*
 * A checkbox preference whose title, after the default binding, is restyled to black, bold, a
 * dimension-based size and a bottom padding.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import com.miui.dalmedor.R;

public class SwipeCardWayCheckBoxPreference extends CheckBoxPreference {
    public SwipeCardWayCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // Super runs first so its default binding can't overwrite the styling below.
        super.onBindViewHolder(holder);
        TextView textView = holder.itemView.findViewById(android.R.id.title);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().getResources().getDimension(R.dimen.swiping_card_intelligent_preference_checkbox_text_size));
        // Keeps the current font family and only adds the bold style.
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        // Replaces all four paddings, so left, top and right become zero.
        textView.setPadding(0, 0, 0, getContext().getResources().getDimensionPixelOffset(R.dimen.swiping_card_intelligent_preference_checkbox_padding_bottom));
    }
}
