/*
 * Sizes a vertical RecyclerView to the combined height of all its items, capped at the incoming
 * height spec size unless useFullHeight is true. Every item is fetched, bound and measured on each
 * measure pass, which costs more as the item count grows.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrappingLayoutManager extends LinearLayoutManager {

    private boolean useFullHeight = false;

    public WrappingLayoutManager(Context context) {
        super(context);
    }

    public WrappingLayoutManager(Context context, boolean useFullHeight) {
        this(context);
        this.useFullHeight = useFullHeight;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);

        // Children are measured against unbounded specs, so each item reports its natural height.
        int height = measureChildrenHeight(recycler, state.getItemCount(),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int wrapSize = View.MeasureSpec.getSize(heightSpec);
        // For example, items totalling 900 px against a 600 px spec give 600, or 900 with
        // useFullHeight. A spec size of 0 caps the height at 0 unless useFullHeight is set.
        if (!useFullHeight && height >= wrapSize) {
            height = wrapSize;
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Each position is bound through getViewForPosition, measured with the layout's padding, and
     * handed back to the recycler. Its measured height is still read after recycling.
     */
    private int measureChildrenHeight(RecyclerView.Recycler recycler, int count, int widthSpec, int height) {
        int sumHeight = 0;
        for (int i = 0; i < count; i++) {
            View v = recycler.getViewForPosition(i);
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) v.getLayoutParams();

            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    getPaddingLeft() + getPaddingRight(), p.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(height,
                    getPaddingTop() + getPaddingBottom(), p.height);
            v.measure(childWidthSpec, childHeightSpec);
            recycler.recycleView(v);
            sumHeight += v.getMeasuredHeight();
        }
        return sumHeight;
    }

}
