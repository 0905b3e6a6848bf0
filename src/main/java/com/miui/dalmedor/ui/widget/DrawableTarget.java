/*
 * A Glide view target bound to a single View, whose ready, cleared and failed callbacks all have
 * empty bodies. Any drawable Glide delivers, whether a loaded resource, a placeholder or an error
 * image, is dropped and never shown on the view.
 */
package com.miui.dalmedor.ui.widget;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

public class DrawableTarget extends CustomViewTarget<View, Drawable> {
    public DrawableTarget(@NonNull View view) {
        super(view);
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {

    }

    @Override
    protected void onResourceCleared(@Nullable Drawable placeholder) {

    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {

    }
}
