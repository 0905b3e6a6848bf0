/*
 * A dialog body with a message, an image and a progress indicator. bindAreaInfo chooses the dark
 * or the light image URL by night mode, loads it with Glide into one reused target, and sets the
 * localized message. The target shows the progress view when loading starts and hides it once the
 * image arrives. A null tip info leaves the view unchanged.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.miui.dalmedor.R;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.ImageUrls;

import tsm.request.SwitchCardAreaRequest;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class SwipingAreaDialogView extends FrameLayout {

    private TextView mMessageTV;
    private ImageView mImageIV;
    private View mProgressView;

    /**
     * The same target is reused on every bind, so Glide clears the earlier request on it before
     * starting a new one.
     */
    private final CustomTarget<Drawable> imageTarget = new CustomTarget<Drawable>() {
        @Override
        public void onResourceReady(@NonNull Drawable resource,
                                    @Nullable Transition<? super Drawable> transition) {
            mProgressView.setVisibility(GONE);
            mImageIV.setImageDrawable(resource);
        }

        @Override
        public void onLoadStarted(@Nullable Drawable placeholder) {
            super.onLoadStarted(placeholder);
            mProgressView.setVisibility(VISIBLE);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            mImageIV.setImageDrawable(placeholder);
        }
    };

    public SwipingAreaDialogView(Context context) {
        this(context, null);
    }

    public SwipingAreaDialogView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipingAreaDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The views must be found before any bind, because the target callbacks use these fields
        // directly.
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.switch_card_area_dialog_view, this);
        mMessageTV = findViewById(R.id.switch_card_area_message);
        mImageIV = findViewById(R.id.switch_card_area_image);
        mProgressView = findViewById(R.id.progressbar_layout);
    }

    public void bindAreaInfo(SwitchCardAreaRequest.TipInfo tipInfo) {
        if (tipInfo == null) return;
        String url = DeviceUtils.isNightMode(getContext()) ? tipInfo.getDarkImgUrl() : tipInfo.getLightImgUrl();
        Glide.with(getContext())
                .load(ImageUrls.buildImageUrl(url, null))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageTarget);
        mMessageTV.setText(tipInfo.getLocalizedContent(getContext()));
    }
}
