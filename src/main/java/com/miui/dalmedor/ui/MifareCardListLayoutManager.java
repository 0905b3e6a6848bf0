/*
 * Lays out a fixed, vertically stacked list of card items inside a RecyclerView and scrolls it by
 * hand. onLayoutChildren measures every adapter item, stores each item's unscrolled rectangle in
 * the shared LayoutInfo and sets the content height. applyLayoutRects then places the attached
 * children at those rectangles, shifted up by scrollY. scrollVerticallyBy keeps scrollY between 0
 * and totalHeight minus the visible height and moves the children to match. After a layout, the
 * child at the selected position, or the first child, can get one programmatic click, which
 * resetClickFlag allows again.
 */
package com.miui.dalmedor.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.DisplayUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtils;

public class MifareCardListLayoutManager extends RecyclerView.LayoutManager {
    private LayoutInfo layoutInfo;
    private Context context;
    private int selectedPosition = -1;
    private RecyclerView recyclerView;
    private int availableHeight;
    private boolean clicked;
    private boolean autoClickEnabled;

    public MifareCardListLayoutManager(Context context) {
        this.context = context;
        // Screen height minus the status bar, navigation bar and action bar heights, computed once
        // here in pixels; the float sum is truncated to int. computeTop spreads the items over
        // this height, not over the RecyclerView's own height.
        availableHeight = (int)(DisplayUtils.getScreenHeight(context) - ViewUtils.getStatusBarHeight(context)
                - DeviceUtils.getNavigationBarHeight(context) - context.getResources().getDimension(R.dimen.actionbar_height));
    }

    /**
     * Height inside the top and bottom padding, which is the window the content scrolls through.
     */
    private int getVisibleHeight() {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

    /**
     * Layout state shared by the layout and scroll methods: rects holds each item's rectangle
     * keyed by adapter position in unscrolled content coordinates, scrollY is how far the content
     * is scrolled down, and totalHeight is the content height, which is never below the visible
     * height after a layout.
     */
    public static class LayoutInfo {
        SparseArray<Rect> rects = new SparseArray<>();
        SparseBooleanArray layoutDone = new SparseBooleanArray();
        int scrollY = 0;
        int totalHeight = 0;
    }

    // true when all items fit into the visible height, so nothing scrolls
    private boolean isScrollable() {
        return getLayoutInfo().totalHeight < getVisibleHeight();
    }

    /**
     * Computes one item's rectangle from its position: every item starts at the left padding, and
     * each top is the computeColumnGap gap times the index plus the top padding. With a gap of
     * 300, top padding 20 and item height 250, item 2 spans 620 to 870.
     */
    private class ItemLayoutRect {
        private int index;
        public int left;
        public int right;
        public int top;
        public int bottom;

        public ItemLayoutRect(int index) {
            this.index = index;
        }

        private int computeLeft(int index) {
            return getPaddingLeft();
        }

        private int computeRight(int index, int itemWidth) {
            return computeLeft(index) + itemWidth;
        }

        private int computeTop(int index, int itemHeight) {
            return (int) (ViewUtils.computeColumnGap(context, availableHeight, itemHeight, getItemCount()) * index
                    + getPaddingTop());
        }

        private int computeBottom(int index, int itemHeight) {
            return computeTop(index, itemHeight) + itemHeight;
        }

        public void calculate(int itemWidth, int itemHeight) {
            left = computeLeft(index);
            right = computeRight(index, itemWidth);
            top = computeTop(index, itemHeight);
            bottom = computeBottom(index, itemHeight);
        }
    }

    private void applyLayoutRects(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int top = getLayoutInfo().scrollY;
        // Child index i matches adapter position i because onLayoutChildren adds every item in
        // order, so rects.get(i) belongs to this child; subtracting scrollY turns content
        // coordinates into on-screen ones.
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            Rect rc = getLayoutInfo().rects.get(i);
            layoutDecoratedWithMargins(view, rc.left, rc.top - top,
                    rc.right, rc.bottom - top);
        }

        int position = selectedPosition;
        if (position <= -1) {
            position = 0;
        }
        // A selectedPosition at or past the child count gives null, which leaves clicked false so
        // a later layout can still click.
        View v = getChildAt(position);
        // The automatic click fires at most once until resetClickFlag. It fires only when a
        // selection was set, auto-click is enabled, or getChildCount() is 1.
        if (v != null && !clicked) {
            clicked = true;
            if (selectedPosition > -1 || autoClickEnabled || getChildCount() == 1) {
                v.callOnClick();
            }
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || dy == 0) {
            return 0;
        }

        if (isScrollable()) {
            return 0;
        }

        // Clamp the request so scrollY stays between 0 and totalHeight minus the visible height.
        // With totalHeight 2000, visible 1500 and scrollY 400, dy 200 becomes 100 and scrollY ends
        // at 500; dy -600 becomes -400 and scrollY ends at 0.
        int willScroll = dy;
        if (dy < 0) {
            if (getLayoutInfo().scrollY + dy < 0) {
                willScroll = -getLayoutInfo().scrollY;
            }
        } else if (getLayoutInfo().scrollY + dy > getLayoutInfo().totalHeight - getVisibleHeight()) {
            willScroll = getLayoutInfo().totalHeight - getVisibleHeight() - getLayoutInfo().scrollY;
        }
        getLayoutInfo().scrollY += willScroll;
        Logger.log("MifareCardListLayoutManager scrollVerticalBy, dy = " + dy + ", willScroll = "
                + willScroll + ", scrollY = " + getLayoutInfo().scrollY);
        if (willScroll == 0) {
            return 0;
        }
        offsetChildrenVertical(-willScroll);
        return willScroll;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return null;
    }

    public LayoutInfo getLayoutInfo() {
        if (layoutInfo == null) {
            layoutInfo = new LayoutInfo();
        }
        return layoutInfo;
    }

    public void resetClickFlag() {
        clicked = false;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        Logger.log("MifareCardListLayoutManager onLayoutChildren, getChildCount():"
                + getChildCount() + ", getItemCount():" + getItemCount());

        // Every view is detached and every adapter item is added again below, so each pass lays
        // out the whole list and not only the part on screen.
        detachAndScrapAttachedViews(recycler);
        getLayoutInfo().totalHeight = 0;
        int maxBottom = 0;
        for (int i = 0; i < getItemCount(); ++i) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int itemWidth = getDecoratedMeasuredWidth(view);
            int itemHeight = getDecoratedMeasuredHeight(view);
            Rect r = getLayoutInfo().rects.get(i);
            if (r == null) {
                r = new Rect();
            }
            ItemLayoutRect rect = new ItemLayoutRect(i);
            rect.calculate(itemWidth, itemHeight);
            r.set(rect.left, rect.top, rect.right, rect.bottom);
            getLayoutInfo().rects.put(i, r);
            getLayoutInfo().layoutDone.put(i, false);
            maxBottom = Math.max(maxBottom, rect.bottom);
            Logger.log("MifareCardListLayoutManageronLayoutChildren, i = " + i
                    + ", width:" + itemWidth + ", height:" + itemHeight
                    + ",left:" + r.left + ", top:" + r.top + ", right:" + r.right + ", bottom:" + r.bottom);
        }
        // Content height is the lowest item bottom plus the bottom padding, but at least the
        // visible height, so the scroll range never goes negative.
        getLayoutInfo().totalHeight = Math.max(maxBottom + getPaddingBottom(), getVisibleHeight());
        // scrollY is pulled back only when it is more than 80 past the new maximum. With
        // totalHeight 2000 and visible 1500 the maximum is 500, so a scrollY of 570 is kept and a
        // scrollY of 600 is reset to 500.
        if (getLayoutInfo().scrollY > getLayoutInfo().totalHeight - getVisibleHeight() + 80) {
            getLayoutInfo().scrollY = getLayoutInfo().totalHeight - getVisibleHeight();
        }
        applyLayoutRects(recycler, state);
    }

    public void setAutoClickEnabled(boolean autoClickEnabled) {
        this.autoClickEnabled = autoClickEnabled;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }
}
