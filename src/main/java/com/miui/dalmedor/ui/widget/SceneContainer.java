/*
 * A FrameLayout that, once detached from its window, calls TransitionManager.endTransitions on
 * itself. After super runs, any transitions still running with this container as scene root are
 * ended.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SceneContainer extends FrameLayout {
    public SceneContainer(@NonNull Context context) {
        super(context);
    }

    public SceneContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SceneContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        TransitionManager.endTransitions(this);
    }
}
