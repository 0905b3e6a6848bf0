package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.miui.dalmedor.R;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.SanitizedUrl;

import miuix.preference.TextPreference;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class ExtendTextPreference extends TextPreference implements miuix.preference.SelectablePreference {

    /**
     * Selection is on by default. setItemSelectable stores the flag and isItemSelectable reports it back.
     */
    private boolean selectable = true;

    public ExtendTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendTextPreference(Context context) {
        super(context);
        // Only the context-only constructor forces this layout. The attribute-set constructor
        // keeps whatever the attributes give.
        setLayoutResource(miuix.preference.R.layout.miuix_preference_app_layout);
    }

    @Override
    public void setItemSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public boolean isItemSelectable() {
        return selectable;
    }

    public void loadIcon(String url, int placeholder) {
        // With no context from getContext(), nothing is requested and the placeholder is never applied.
        if (getContext() != null) {
            IconTarget target = new IconTarget(placeholder);
            ((RequestBuilder) Glide.with(getContext())
                    .load(SanitizedUrl.create(url))
                    .override((int)getContext().getResources().getDimension(R.dimen.set_swiping_card_bg_width),
                            (int)getContext().getResources().getDimension( R.dimen.set_swiping_card_bg_height)))
                    .into(target);
        }
    }

    /**
     * The placeholder is held as a resource id and passed to setIcon when loading starts. The other
     * callbacks pass drawables to setIcon, and those may be null on failure or clear.
     */
    private class IconTarget extends CustomTarget<Drawable> {

        private int placeholder;

        public IconTarget(int placeholder) {
            this.placeholder = placeholder;
        }

        @Override
        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
            setIcon(resource);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            Logger.e("glide load icon failed at TextPreferenceExtend.");
            setIcon(errorDrawable);
        }

        @Override
        public void onLoadStarted(Drawable placeholderDrawable) {
            // Call super first so the base target handles the start before the placeholder id is
            // passed on.
            super.onLoadStarted(placeholderDrawable);
            setIcon(placeholder);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            setIcon(placeholder);
        }
    }
}
