/*
 * Lets Universal Image Loader put a loaded image into a view's background instead of its image
 * content. Bitmaps are wrapped in a BitmapDrawable built from the resources of a weakly held
 * Context.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.imageaware.ViewAware;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class LayoutAware extends ViewAware {

    /**
     * Weak, so this object does not keep the context alive.
     */
    protected Reference<Context> mContextRef;

    public LayoutAware(Context context, View imageView) {
        super(imageView);

        mContextRef = new WeakReference<Context>(context);
    }

    @Override
    protected void setImageDrawableInto(Drawable drawable, View view) {
        view.setBackground(drawable);
    }

    @Override
    protected void setImageBitmapInto(Bitmap bitmap, View view) {
        Context context = mContextRef.get();
        // If the context has been collected, the bitmap is dropped and the background is left
        // unchanged.
        if (context != null) {
            view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
        }
    }
}
