/*
 * Transition that slides a view vertically from its old screen position to its new one. It records
 * the on-screen Y of views that have a transition name, at both start and end. It then builds an
 * integer animator that offsets the end view by the difference and runs that offset down to zero.
 * Duration and interpolator are applied only when they are set on the transition.
 */
package com.miui.dalmedor.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

public class RecyclerViewTransition extends Transition {

    private static final String LOCATION_ON_SCREEN_Y = "locationOnScreenY";

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        // Views without a transition name record no Y value, so they get no animator.
        if (startValues == null || endValues == null || startValues.values.get(LOCATION_ON_SCREEN_Y) == null || endValues.values.get(LOCATION_ON_SCREEN_Y) == null) {
            return null;
        }

        final View endView = endValues.view;
        // For example, a start Y of 800 and an end Y of 300 give 500, so the view begins 500 px
        // lower and rises into place.
        int maxValue = (int) startValues.values.get(LOCATION_ON_SCREEN_Y) - (int) endValues.values.get(LOCATION_ON_SCREEN_Y);
        int minValue = 0;
        // Set before the animator starts, so the first frame already shows the view at its old
        // position.
        ViewCompat.setTranslationY(endView, maxValue);
        ValueAnimator animator = ValueAnimator.ofInt(maxValue, minValue);
        // Otherwise the animator keeps its own default duration.
        if (getDuration() > 0) {
            animator.setDuration(getDuration());
        }

        if (getInterpolator() != null) {
            animator.setInterpolator(getInterpolator());
        }

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (int) animation.getAnimatedValue();
                ViewCompat.setTranslationY(endView, currentValue);
            }
        });
        return animator;
    }

    private void captureValues(TransitionValues transitionValues) {
        // Only views with a transition name take part in this transition.
        if (ViewCompat.getTransitionName(transitionValues.view) == null) {
            return;
        }

        int[] locations = new int[2];
        transitionValues.view.getLocationOnScreen(locations);
        transitionValues.values.put(LOCATION_ON_SCREEN_Y, locations[1]);
    }
}
