package com.miui.tsmclient.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.SanitizedUrl;

import miui.preference.RadioButtonPreference;

/**
 * Radio preference (platform preference kit) whose icon is loaded from a server URL, with a local
 * drawable shown until the load lands and again when it is cleared.
 */
public class ServerIconRadioButtonPreference extends RadioButtonPreference {
    private SimpleTarget<Drawable> iconTarget;

    public ServerIconRadioButtonPreference(Context context) {
        super(context);
    }

    /**
     * Shows the default icon, then replaces it with the image at url once loaded. An empty url
     * keeps the default icon.
     */
    public void setIcon(String url, final int defaultIconRes) {
        clearTarget();
        setIcon(defaultIconRes);
        if (TextUtils.isEmpty(url) || getContext() == null) {
            return;
        }
        iconTarget = new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                setIcon(drawable);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                LogUtil.e("glide load icon failed at ServerIconRadioButtonPreference.");
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                setIcon(defaultIconRes);
            }
        };
        Glide.with(getContext().getApplicationContext()).load(SanitizedUrl.create(url)).into(iconTarget);
    }

    /**
     * Cancels a pending icon load, so no result reaches this preference after its screen is gone.
     */
    public void clearTarget() {
        if (iconTarget != null && getContext() != null) {
            Glide.with(getContext().getApplicationContext()).clear(iconTarget);
        }
        iconTarget = null;
    }
}
