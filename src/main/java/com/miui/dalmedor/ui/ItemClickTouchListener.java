/*
 * Turns taps on RecyclerView children into onItemClick calls without taking over touches. Every
 * event offered for interception goes to a gesture detector and false is returned, so scrolling
 * and the children's own handling carry on. When the detector sees a single tap-up, the child
 * under the finger is mapped to its holder and adapter position.
 */
package com.miui.dalmedor.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemClickTouchListener implements RecyclerView.OnItemTouchListener {
    private final GestureDetectorCompat gestureDetector;

    public abstract void onItemClick(RecyclerView.ViewHolder viewHolder, int position);

    public ItemClickTouchListener(RecyclerView recyclerView) {
        gestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new GestureListener(recyclerView));
    }

    /**
     * Receives no events, because interception is never claimed.
     */
    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private final RecyclerView recyclerView;

        public GestureListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }


        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            final View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // Taps on empty space between or beyond children report nothing.
            if (childView != null) {
                final int position = recyclerView.getChildAdapterPosition(childView);
                final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(childView);

                // A child with no current adapter position is skipped rather than reported.
                if (position == RecyclerView.NO_POSITION) {
                    return true;
                }

                onItemClick(holder, position);
            }
            return true;
        }

    }
}
