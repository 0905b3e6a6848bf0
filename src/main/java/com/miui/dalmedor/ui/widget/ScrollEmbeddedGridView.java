package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ScrollEmbeddedGridView extends GridView {

    public ScrollEmbeddedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with the largest height so all rows are laid out inside a scrolling parent
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
