/*
 * Restyles the value text on the right side of a miuix TextPreference each time its row is bound,
 * taking the size and gray color from app resources. The value view is looked up by the library's
 * text_right id and is left alone if the row has none.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.miui.dalmedor.R;

import miuix.preference.TextPreference;

public class TypefaceValuePreference extends TextPreference {

    private TextView valueView;

    public TypefaceValuePreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        this.valueView = (TextView) holder.itemView.findViewById(miuix.preference.R.id.text_right);
        if (valueView != null) {
            valueView.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.more_settings_item_text_size));
            valueView.setTextColor(getContext().getColor(R.color.gray));
        }
    }
}
