/*
 * Shows a radio-style preference whose icon is loaded from a URL with Glide, and whose widget
 * frame holds an edit icon while edit mode is on. setEditMode stores the flag and calls
 * notifyChanged, which leads to onBindViewHolder and then to bindEditIcon, where the frame is
 * filled or hidden. loadGuideState reads showGuide from stored preferences. bindEditIcon clears
 * showGuide after its first edit-mode bind, so the guide variant of the icon is chosen at most
 * once per instance, and later binds keep whichever type the previous icon had.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceViewHolder;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.SanitizedUrl;

import miuix.preference.RadioButtonPreference;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class ServerIconRadioButtonPreference extends RadioButtonPreference {
    public View.OnClickListener editClickListener;
    private ImageView editIcon;
    /**
     * Square size for the edit icon; one dimension resource gives both the width and the height.
     */
    private final ViewGroup.LayoutParams iconLayoutParams;
    /**
     * Holds the latest Glide target; each loadIcon call replaces it.
     */
    private GlideIconTarget iconTarget;
    public boolean editMode;
    public boolean showGuide;

    /**
     * Glide callback that puts a loaded drawable into the preference icon; when Glide clears the
     * request, it falls back to setIcon with the stored index.
     */
    private class GlideIconTarget extends SimpleTarget<Drawable> {
        private int index;

        public GlideIconTarget(int index) {
            this.index = index;
        }

        @Override
        public void onResourceReady(Drawable drawable, Transition<? super Drawable> imageTransition) {
            ServerIconRadioButtonPreference.this.setIcon(drawable);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            // A failed load only logs, and no icon is set.
            LogUtil.e("glide load icon failed at ServerIconRadioButtonPreference.");
        }

        @Override
        public void onLoadCleared(Drawable placeholder) {
            super.onLoadCleared(placeholder);
            ServerIconRadioButtonPreference.this.setIcon(this.index);
        }
    }

    public ServerIconRadioButtonPreference(Context context) {
        super(context);
        // Not persistent, so checking this radio item writes nothing to shared preferences by
        // itself.
        setPersistent(false);
        setLayoutResource(miuix.preference.R.layout.miuix_preference_radiobutton_two_state_background);
        this.iconLayoutParams = new ViewGroup.LayoutParams(getContext().getResources().getDimensionPixelOffset(R.dimen.set_swiping_card_setting_custom_time_icon), getContext().getResources().getDimensionPixelOffset(R.dimen.set_swiping_card_setting_custom_time_icon));
    }

    private void bindEditIcon(View itemView) {
        ViewGroup iconFrame = (ViewGroup) itemView.findViewById(android.R.id.widget_frame);
        // Each edit-mode bind builds a new icon view; the previous one is never put back into the
        // frame.
        if (this.editMode) {
            iconFrame.removeAllViews();
            if (this.editIcon == null) {
                // The first icon is the guide type only if showGuide is true, for example after
                // loadGuideState read the default true.
                this.editIcon = this.showGuide ? new WithCustomTimeGuideImageView(getContext()) : new ImageView(getContext());
            } else {
                boolean hasPopWindow;
                if (this.editIcon instanceof WithCustomTimeGuideImageView) {
                    // Carry the guide popup state over to the recreated icon
                    hasPopWindow = ((WithCustomTimeGuideImageView) this.editIcon).dismissPopup();
                    this.editIcon = new WithCustomTimeGuideImageView(getContext());
                    ((WithCustomTimeGuideImageView) this.editIcon).setPopupWindowShowing(hasPopWindow);
                } else {
                    this.editIcon = new ImageView(getContext());
                }
            }
            this.editIcon.setImageResource(R.drawable.swiping_card_settings_right_icon);
            this.editIcon.setContentDescription(getContext().getResources().getString(R.string.swiping_card_settings_right_icon_content_description));
            this.editIcon.setScaleType(ImageView.ScaleType.CENTER);
            this.editIcon.setLayoutParams(this.iconLayoutParams);
            iconFrame.addView(this.editIcon);
            iconFrame.setVisibility(View.VISIBLE);
            // The tag carries the preference key, so a listener shared by several rows can tell
            // which one was tapped; with no listener, the frame gets no click handler here.
            if (this.editClickListener != null) {
                iconFrame.setTag(getKey());
                iconFrame.setOnClickListener(this.editClickListener);
            }
            // The guide is offered once; later binds rebuild a view of the same type without
            // reading showGuide.
            this.showGuide = false;
            return;
        }
        iconFrame.setVisibility(View.GONE);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View itemView = holder.itemView;
        // Hides the radio checkbox view on every bind.
        itemView.findViewById(android.R.id.checkbox).setVisibility(View.GONE);
        bindEditIcon(itemView);
    }

    public void loadIcon(String url, int position) {
        // Nothing loads and iconTarget is unchanged when getContext() is null.
        if (getContext() != null) {
            this.iconTarget = new GlideIconTarget(position);
            // Glide decodes at the card background width and height, with the float dimensions
            // truncated to int; the result arrives later in GlideIconTarget.onResourceReady.
            Glide.with(getContext()).load(SanitizedUrl.create(url)).override((int) getContext().getResources().getDimension(R.dimen.set_swiping_card_bg_width), (int) getContext().getResources().getDimension(R.dimen.set_swiping_card_bg_height)).into(this.iconTarget);
        }
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // notifyChanged triggers a rebind, which is how the edit icon appears or disappears.
        notifyChanged();
    }

    public void loadGuideState() {
        // Defaults to true when the key was never stored; it must run before the first edit-mode
        // bind to affect which icon type is built.
        this.showGuide = PreferenceUtils.getBoolean(getContext(), "key_custom_time_need_show_guide", true);
    }

    public void setOnEditClockClickListener(@Nullable View.OnClickListener ocl) {
        this.editClickListener = ocl;
    }
}
