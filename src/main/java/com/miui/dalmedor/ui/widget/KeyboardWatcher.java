/*
 * Reports soft keyboard visibility by checking, on each global layout of the window's content
 * view, how far the visible display frame falls short of the root view's height. A listener is
 * attached with addLayoutListener, which replaces any earlier one, and detached with
 * removeLayoutListener. Callbacks fire only when the computed visibility flips.
 */
package com.miui.dalmedor.ui.widget;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardWatcher {

    private View contentView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public KeyboardWatcher(View view) {
        View rootView = view.getRootView();
        // May be null if the hierarchy has no android.R.id.content; both listener methods then do
        // nothing.
        contentView = rootView.findViewById(android.R.id.content);
    }

    /**
     * Needed to stop callbacks, because the listener stays on the content view's tree observer
     * until it is removed.
     */
    public final void removeLayoutListener() {
        if (contentView == null) {
            return;
        }

        if (layoutListener != null) {
            ViewTreeObserver obs = contentView.getViewTreeObserver();
            obs.removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
    }

    public final void addLayoutListener(OnKeyboardVisibilityListener listener) {
        if (contentView == null) {
            return;
        }

        if (layoutListener != null) {
            removeLayoutListener();
        }

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();

            // Starts false, so a first layout with the keyboard hidden reports nothing.
            private boolean keyboardVisible;

            @Override
            public void onGlobalLayout() {
                contentView.getWindowVisibleDisplayFrame(this.visibleFrame);
                // For example, a 2400 px root with a 1500 px visible frame gives 900, which is
                // above the 300 px threshold, so visible is true.
                int heightDiff = contentView.getRootView().getHeight() - visibleFrame.height();
                // a large gap between root height and visible frame means the keyboard is shown
                boolean visible = heightDiff > 300;
                if (visible != keyboardVisible) {
                    keyboardVisible = visible;
                    if (listener != null) {
                        listener.onKeyboardVisibilityChanged(visible);
                    }
                }
            }
        };
        ViewTreeObserver obs = contentView.getViewTreeObserver();
        obs.addOnGlobalLayoutListener(layoutListener);
    }

    public interface OnKeyboardVisibilityListener {
        /**
         * Called when the visibility of the keyboard has changed.
         *
         * @param visible <code>true</code> if keyboard is on, <code>false</code> if off
         */
        void onKeyboardVisibilityChanged(boolean visible);
    }
}
