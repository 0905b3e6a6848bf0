package com.miui.dalmedor.ui.widget;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import y3.d_2;

/**
 * All three callbacks are empty, so a load into this target leaves the view unchanged.
 */
public class DrawableTarget extends d_2<View, Drawable> {
    public DrawableTarget(@NonNull View view) {
        super(view);
    }

    @Override
    public void e(@NonNull Drawable resource, @Nullable z3.b_2<? super Drawable> transition) {

    }

    @Override
    protected void m(@Nullable Drawable errorDrawable) {

    }

    @Override
    public void g(@Nullable Drawable placeholder) {

    }
}
