package com.miui.dalmedor.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

/**
 * Slides a view between scenes by comparing its on-screen Y before and after. The view is offset
 * by the difference, then animated back to 0.
 */
public class LocationYTransition extends Transition {

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        // Nothing is captured when ViewCompat.getTransitionName(view) is null, and createAnimator then returns
        // null for that view.
        if (ViewCompat.getTransitionName(transitionValues.view) == null) {
            return;
        }
        int[] loc = new int[2];
        transitionValues.view.getLocationOnScreen(loc);
        transitionValues.values.put("locationOnScreenY", loc[1]);
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        if (ViewCompat.getTransitionName(transitionValues.view) == null) {
            return;
        }
        int[] loc = new int[2];
        transitionValues.view.getLocationOnScreen(loc);
        transitionValues.values.put("locationOnScreenY", loc[1]);
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        if (startValues == null || endValues == null) {
            return null;
        }
        Object oStart = startValues.values.get("locationOnScreenY");
        Object oEnd = endValues.values.get("locationOnScreenY");
        // Either scene can lack the key when the capture step skipped the view.
        if (oStart == null || oEnd == null) {
            return null;
        }
        // final view for delta calculation
        View view = endValues.view;

        // get changes values and assign initial translation values
        int dy = ((Number) startValues.values.get("locationOnScreenY")).intValue() - ((Number)endValues.values.get("locationOnScreenY")).intValue();
        // Example: start Y 400 and end Y 250 give dy 150, so the animator runs from 150 down to 0.
        int[] delta = new int[] {dy, 0};
        // Set before the animator starts, so the first frame already shows the old offset rather
        // than jumping.
        ViewCompat.setTranslationY(view, dy);

        // create animator back to zero translation
        ValueAnimator anim = ValueAnimator.ofInt(delta);
        // set duration and interpolator passed to transition
        if (getDuration() > 0) {
            // A zero or unset duration keeps the ValueAnimator default.
            anim.setDuration(getDuration());
        }
        if (getInterpolator() != null) {
            anim.setInterpolator(getInterpolator());
        }

        // add listener
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // get new translation value
                int d = (int) animation.getAnimatedValue();
                // apply it to view
                ViewCompat.setTranslationY(view, d);
            }
        });

        // return created animator for transition
        return anim;
    }
}
