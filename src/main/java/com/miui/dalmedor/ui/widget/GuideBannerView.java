/*
 * Renders a guide banner inflated from a layout with an image, a title, a description and an add
 * button, filled from a SwipeCardPageResourcesInfo. bindResources hands the info to a
 * SwipeCardResourceResolver and refreshes its language. It then shows each text only when the
 * resolver returns non-empty text. Taps on the add button go to the registered
 * OnItemClickListener.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.SwipeCardPageResourcesInfo;
import com.miui.dalmedor.util.AccessibilityHelper;
import com.miui.dalmedor.util.ImageUrls;
import com.miui.dalmedor.util.SwipeCardResourceResolver;

import androidx.appcompat.content.res.AppCompatResources;

public class GuideBannerView extends LinearLayout {
    private final SwipeCardResourceResolver pageResources;
    private ImageView bannerImage;
    private TextView titleView;
    private TextView describeView;
    private TextView addButton;
    private OnItemClickListener itemClickListener;

    public GuideBannerView(Context context) {
        this(context, null);
    }

    public GuideBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public GuideBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
        // Created after initView, which does not use it. bindResources depends on it.
        pageResources = new SwipeCardResourceResolver(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.switch_card_guide_banner, this, true);
        titleView = findViewById(R.id.title_txt);
        describeView = findViewById(R.id.describe_txt);
        addButton = findViewById(R.id.add);
        // Reports the add view to accessibility services under the Button class name.
        AccessibilityHelper.getInstance().setClassNameAccessibility(addButton, Button.class.getName());
        bannerImage = findViewById(R.id.banner_image);
        findViewById(R.id.add).setOnClickListener(this::onAddClicked);
    }

    /**
     * A tap with no listener registered does nothing.
     */
    private void onAddClicked(View view) {
        if (itemClickListener != null) {
            itemClickListener.onAddClick();
        }
    }

    public void bindResources(SwipeCardPageResourcesInfo resourcesInfo) {
        pageResources.setResourcesInfo(resourcesInfo);
        // The language is refreshed on each bind, before any of the getters below are read.
        pageResources.updateLanguage();
        Context context = getContext();
        // Each text view is hidden when its text is null or empty and shown otherwise, so a later
        // bind can reveal views that an earlier bind hid.
        if (TextUtils.isEmpty(pageResources.getTitleText())) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setText(pageResources.getTitleText());
            titleView.setVisibility(VISIBLE);
        }
        if (TextUtils.isEmpty(pageResources.getSubtitleText())) {
            describeView.setVisibility(GONE);
        } else {
            describeView.setText(pageResources.getSubtitleText());
            describeView.setVisibility(VISIBLE);
        }
        if (TextUtils.isEmpty(pageResources.getButtonText())) {
            addButton.setVisibility(GONE);
        } else {
            addButton.setText(pageResources.getButtonText());
            addButton.setVisibility(VISIBLE);
        }
        // A remote icon URL takes precedence over the local image, and a failed download shows the
        // banner error drawable.
        if (!TextUtils.isEmpty(pageResources.getIconUrl())) {
            Glide.with(context).load(ImageUrls.buildImageUrl(pageResources.getIconUrl(), null)).error(R.drawable.banner_error_image).into(bannerImage);
        } else {
            // Without a URL, the image comes from the resolver's resource id.
            bannerImage.setImageDrawable(AppCompatResources.getDrawable(context, pageResources.getImageResId()));
        }
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onAddClick();
    }
}
