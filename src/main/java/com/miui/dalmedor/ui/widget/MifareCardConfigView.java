package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tappable row of a door card's extra entries (an app, a web page, a link or a phone number
 * configured for the product): its title, on a row of the list item's height.
 */
public class MifareCardConfigView extends LinearLayout {
    private final TextView titleView;

    public MifareCardConfigView(Context context) {
        this(context, null);
    }

    public MifareCardConfigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TypedValue height = new TypedValue();
        int minHeight = context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, height, true)
                ? TypedValue.complexToDimensionPixelSize(height.data, getResources().getDisplayMetrics()) : 0;
        setMinimumHeight(minHeight);
        setClickable(true);
        titleView = new TextView(context);
        titleView.setTextColor(0xFF333333);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setConfigTitle(CharSequence title) {
        titleView.setText(title);
    }
}
