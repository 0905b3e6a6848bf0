/*
 * Lets a GridView sit inside a NestedScrollView. Measuring reports the full height of every row,
 * and touch handling decides when the outer view may take over scrolling. On press the grid claims
 * the gesture. During a move it releases the gesture when it is at the top and dragged down, or at
 * the bottom and dragged up, and release or cancel always hands it back. setParent must be called
 * before any touch arrives.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import miuix.core.widget.NestedScrollView;

public class GridViewScrollInScrollView extends GridView {

    private final int defaultSentinel = -1;
    private final int minValue = 0;
    private final int maxValue = 1;
    private float lastTouchY;
    private NestedScrollView parentScrollView;

    public GridViewScrollInScrollView(Context context) {
        super(context);
    }

    public GridViewScrollInScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewScrollInScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Compares with the Y recorded at ACTION_DOWN, not with the previous move. After a press at
     * 100, a move to 130 gives 1, a move to 100 gives 0 and a move to 90 gives -1.
     */
    private int getTouchDirection(float currentY) {
        if (currentY - lastTouchY > 0) {
            return 1;
        }
        return (currentY - lastTouchY >= 0) ? 0 : -1;
    }

    /**
     * At the bottom only when the last adapter item is laid out and its bottom edge lies within
     * the grid's height. With no child view it returns false.
     */
    private boolean isAtBottom() {
        if (getLastVisiblePosition() == getCount() - 1) {
            final View itemView = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());

            if (itemView == null) {
                return false;
            } else if (getHeight() < itemView.getBottom()) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * At the top only when item 0 is the first visible item and its top sits exactly at 0.
     */
    private boolean isAtTop() {
        if (getFirstVisiblePosition() == 0) {
            final View dataView = getChildAt(0);

            if (dataView == null) {
                return false;
            } else if (dataView.getTop() != 0) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 536870911 is (1 << 29) - 1, the largest size the MeasureSpec size bits hold.
        // AT_MOST with the largest size, so the grid reports the full height of all rows.
        int mForcedHeight = 536870911;
        super.onMeasure(widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(mForcedHeight, View.MeasureSpec.AT_MOST));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (isAtTop() && getTouchDirection(ev.getY()) == 1
                        || isAtBottom() && getTouchDirection(ev.getY()) == -1) {
                    // This only releases the claim. Nothing claims the gesture again until the
                    // next ACTION_DOWN.
                    parentScrollView.requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                parentScrollView.requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_DOWN:
                parentScrollView.requestDisallowInterceptTouchEvent(true);
                lastTouchY = ev.getY();
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void setParent(NestedScrollView scrollView) {
        parentScrollView = scrollView;
    }

}
