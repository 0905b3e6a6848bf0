/*
 * Loads images from a URL through Glide into this view, with rounded corners when the img_radius
 * attribute is set. loadUrl wraps the URL in SanitizedUrl, sets placeholder and error drawables,
 * uses the memory cache and caches on disk with DiskCacheStrategy.ALL.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.miui.dalmedor.R;
import com.miui.dalmedor.util.SanitizedUrl;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.util.ViewUtils;

public class URLImageView extends ImageView {

    private int radius;

    public URLImageView(Context context) {
        this(context, null);
    }

    public URLImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Force dark is turned off only in this constructor. The one- and two-argument constructors
     * pass through here, but code that calls the four-argument constructor directly skips it.
     */
    public URLImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
        ViewUtil.setForceDarkAllowed(this, false);
    }

    public URLImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.URLImageView, defStyleAttr, defStyleRes);
        // The corner radius is in pixels and defaults to 0, which means square corners.
        radius = a.getDimensionPixelSize(R.styleable.URLImageView_img_radius, 0);
        a.recycle();
    }

    public void loadUrl(String url, @DrawableRes int placeholderResource, @DrawableRes int errorResource) {
        // Nothing is requested unless ViewUtils reports this view alive.
        if (ViewUtils.isViewAlive(this)) {
            RequestBuilder<?> request = Glide.with(getContext())
                    .load(SanitizedUrl.create(url))
                    .placeholder(placeholderResource)
                    .error(errorResource)
                    .skipMemoryCache(false);
            // Only a positive radius adds the RoundedCorners transform, for example 12 px rounding
            // on all four corners.
            if (radius > 0) {
                request = request.transform(new RoundedCorners(radius));
            }
            // DiskCacheStrategy.ALL caches both the fetched source and the transformed result, so
            // the rounded version can be reused without decoding again.
            request.diskCacheStrategy(DiskCacheStrategy.ALL).into(this);
        }
    }
}
