/*
 * A TextPreference whose row is painted white on every bind, replacing whatever background the
 * base binding set.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.graphics.Color;

import androidx.preference.PreferenceViewHolder;

import miuix.preference.TextPreference;

public class OpacityPreference extends TextPreference {

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setBackgroundColor(Color.WHITE);
    }

    public OpacityPreference(Context context) {
        super(context);
    }
}
