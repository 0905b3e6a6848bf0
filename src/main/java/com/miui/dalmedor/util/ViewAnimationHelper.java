/*
 * Shortcuts for view and Lottie animations that build a configured animator and start it straight
 * away. The translateY variants all move the view's Y property with easing on; they differ only in
 * which listener, duration and ease style they pass. They and animatePropertyNoEase all route
 * through animateProperty. Lottie playback and generic object-property animation use their own
 * builders.
 */
package com.miui.dalmedor.util;

import android.animation.Animator;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;

import miuix.animation.listener.TransitionListener;
import miuix.animation.property.ViewProperty;
import miuix.animation.utils.EaseManager;

import app.share.AnimatorHelper;
import app.share.LottieHelper;
import app.share.ViewAnimator;

/**
 * 页面动画实现
 */
public class ViewAnimationHelper {
    /**
     * Passes 0 for the duration argument and no listener or ease style.
     */
    public static void translateY(View v, float toValue) {
        translateYWithDuration(v, toValue, 0);
    }

    public static void translateYWithDuration(View v, float toValue, long duration) {
        animateProperty(v, toValue, ViewProperty.Y, null, duration, true, null);
    }

    public static void translateYWithEase(View v, float toValue, long duration, TransitionListener listener, EaseManager.EaseStyle style) {
        animateProperty(v, toValue, ViewProperty.Y, listener, duration, true, style);
    }

    public static void translateYWithListener(View v, float toValue, TransitionListener listener) {
        animateProperty(v, toValue, ViewProperty.Y, listener, 0, true, null);
    }

    /**
     * The duration argument goes to the builder as its delay. A null listener or style is passed
     * on as it is.
     */
    public static void animateProperty(View v, float toValue, ViewProperty property, TransitionListener listener, long duration, boolean needEase, EaseManager.EaseStyle style) {
        new ViewAnimator.Builder().setView(v).setToValue(toValue).setProperty(property).
                setListener(listener).setDelay(duration).setUseEase(needEase).setEase(style).build().start();
    }

    /**
     * Same as animateProperty with easing off. Note that property comes before toValue in this
     * signature.
     */
    public static void animatePropertyNoEase(View v, ViewProperty property, float toValue, long duration) {
        animateProperty(v, toValue, property, null, duration, false, null);
    }

    /**
     * imageUrl is handed to the builder as the image folder for the animation's images.
     */
    public static void playLottie(LottieAnimationView lottieAnimationView, String jsonName, String imageUrl) {
        new LottieHelper.Builder()
                .setView(lottieAnimationView)
                .setAnimationName(jsonName)
                .setImageFolder(imageUrl)
                .build()
                .play();
    }

    /**
     * values go straight to the builder as the property's target values, and repeatCount as its
     * repeat count.
     */
    public static void animateObject(Object object, String propertyName, long duration, int repeatCount, Animator.AnimatorListener listener, float... values) {
        new AnimatorHelper.Builder()
                .setTarget(object)
                .setPropertyName(propertyName)
                .setDuration(duration)
                .setRepeatCount(repeatCount)
                .setValues(values)
                .setListener(listener)
                .setType(AnimatorHelper.AnimType.OBJECT_ANIM)
                .build()
                .start();
    }
}
