package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.dalmedor.R;

/**
 * One entry row: a logo from the app's drawables, a title and an arrow.
 */
public class CommonSingleLineItemView extends LinearLayout {
    private ImageView logoView;
    private TextView titleView;

    public CommonSingleLineItemView(Context context) {
        this(context, null);
    }

    public CommonSingleLineItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.common_single_line_item_view, this, true);
        logoView = findViewById(R.id.logo);
        titleView = findViewById(R.id.title);
    }

    public void setLocalLogo(int drawableRes) {
        logoView.setImageResource(drawableRes);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

}
