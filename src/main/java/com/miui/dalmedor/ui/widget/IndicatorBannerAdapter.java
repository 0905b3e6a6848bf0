/*
 * Turns banner items into styled pager pages: views come from a ViewPreloader, and bindItemView
 * fills each one through bindBannerItem. bindBannerItem applies a two-color gradient background, a
 * title built from several colored parts, an optional subtitle, an optional button with tinted
 * text and arrow, and a Glide-loaded image. bindDescription reads the title back from the bound
 * view, so it gives the right spoken text only after that view has been bound. Every color string
 * goes through Color.parseColor, so each must be in a form it accepts, such as "#RRGGBB".
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.ImageUrls;
import com.miui.dalmedor.util.ViewPreloader;

import java.util.List;

import tsm.request.BannerRequest;

public class IndicatorBannerAdapter extends BannerPagerAdapter<BannerRequest.BannerItem> {
    /**
     * Inflates indicator_banner_v2_layout for every page and is handed out unchanged by
     * getViewProvider.
     */
    private final ViewPreloader viewProvider;

    public IndicatorBannerAdapter(Context context) {
        super(context);
        viewProvider = new ViewPreloader(context, R.layout.indicator_banner_v2_layout, null);
    }

    @Override
    public View createItemView() {
        return viewProvider.createView();
    }

    @Override
    protected void bindDescription(View view, int position) {
        // The pager position is mapped through toRealPosition before items is indexed, and the
        // spoken page number is that index plus one out of getRealCount(); for example, real index
        // 0 of 3 items is read as page 1 of 3.
        int realPosition = toRealPosition(position);
        BannerRequest.BannerItem bannerItem = items.get(realPosition);
        TextView titleView = view.findViewById(R.id.indicator_banner_title);
        // The title is taken from the TextView because bindTitle assembles it from several parts,
        // so this is whatever text the view shows at this moment.
        String title = titleView.getText().toString();
        view.setContentDescription(context.getString(R.string.banner_accessibility_page_information_talkback,
                DateUtils.join(",", new String[]{title, bannerItem.getSubTitle(), bannerItem.getButtonName()}), realPosition + 1, getRealCount()));
    }

    @Override
    public void bindItemView(View view, BannerRequest.BannerItem bannerItem, int position) {
        // A null item returns early, so a reused view keeps whatever it showed last.
        if (null == bannerItem) {
            return;
        }
        bindBannerItem(view, bannerItem);
    }

    public ViewPreloader getViewProvider() {
        return viewProvider;
    }

    private void bindBannerItem(View view, BannerRequest.BannerItem bannerItem) {
        View rootLayout = view.findViewById(R.id.indicator_banner_layout);
        TextView tvTitle = view.findViewById(R.id.indicator_banner_title);
        TextView tvSubtitle = view.findViewById(R.id.indicator_banner_subtitle);
        View indicatorTips = view.findViewById(R.id.indicator_tips_layout);
        TextView tips = view.findViewById(R.id.indicator_tips);
        ImageView ivArrow = view.findViewById(R.id.indicator_arrow);
        ImageView imageView = view.findViewById(R.id.indicator_banner_imageview);

        applyBackground(rootLayout, bannerItem.getBgColor());
        bindTitle(tvTitle, bannerItem.getMainTitleProps());
        bindSubtitle(bannerItem, tvSubtitle);
        // INVISIBLE rather than GONE keeps the button area's space, so the layout does not shift
        // between items with and without a button.
        if (bannerItem.isNeedButton()) {
            indicatorTips.setVisibility(View.VISIBLE);
            bindTips(bannerItem, indicatorTips, tips, ivArrow);
        } else {
            indicatorTips.setVisibility(View.INVISIBLE);
        }
        bindImage(imageView, bannerItem.getImageUrl());
    }

    /**
     * If only one side is given, it is copied to the other, so left "#FF0000" with an empty right
     * gives a flat red fill. A null bannerColor, or both sides empty, leaves the view's current
     * background in place.
     */
    private void applyBackground(View view, BannerRequest.BannerColor bannerColor) {
        if (null == bannerColor) {
            return;
        }
        String leftColor = bannerColor.getLeft();
        String rightColor = bannerColor.getRight();
        if (TextUtils.isEmpty(leftColor) && TextUtils.isEmpty(rightColor)) {
            return;
        }
        if (TextUtils.isEmpty(leftColor)) {
            leftColor = rightColor;
        }
        if (TextUtils.isEmpty(rightColor)) {
            rightColor = leftColor;
        }
        int[] colors = {
                Color.parseColor(leftColor),
                Color.parseColor(rightColor)};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradientDrawable.setCornerRadius(context.getResources().getDimension(R.dimen.indicator_banner_v2_banner_layout_drawable_radius));
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        view.setBackground(gradientDrawable);
    }

    /**
     * Appends each part's text and colors the range [totalLength, totalLength + length). For
     * example, "Save " then a colored "10%" puts the span on offsets 5 to 8. Null parts are
     * skipped, but each remaining part needs non-null text. An empty or null list leaves the old
     * text untouched.
     */
    private void bindTitle(TextView textView, List<BannerRequest.BannerTitleProp> titleProps) {
        if (CollectionUtils.isListEmpty(titleProps)) {
            return;
        }
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        int totalLength = 0;
        for (BannerRequest.BannerTitleProp item : titleProps) {
            if (item == null) {
                continue;
            }
            String text = item.getText();
            String color = item.getColor();
            stringBuilder.append(text);
            if (!TextUtils.isEmpty(color)) {
                stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor(color)), totalLength, totalLength + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            totalLength += text.length();
        }
        textView.setText(stringBuilder);
        //show link
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setFocusable(false);
        textView.setFocusableInTouchMode(false);
    }

    /**
     * The text color changes only when a subtitle color is given; otherwise the view keeps its
     * previous color.
     */
    private void bindSubtitle(BannerRequest.BannerItem bannerItem, TextView textView) {
        String subtitle = bannerItem.getSubTitle();
        if (!TextUtils.isEmpty(subtitle)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(subtitle);
            if (!TextUtils.isEmpty(bannerItem.getSubTitleColor())) {
                textView.setTextColor(Color.parseColor(bannerItem.getSubTitleColor()));
            }
        } else {
            textView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A missing URL uses GONE, which frees the image's space, unlike the INVISIBLE used for the
     * subtitle and button.
     */
    private void bindImage(ImageView imageView, String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            imageView.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(ImageUrls.buildImageUrl(imageUrl, null))
                    .into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Each of the name, font color and background color is applied only when present, so missing
     * fields keep the reused view's earlier values. The tips background must be a GradientDrawable
     * for the cast to succeed.
     */
    private void bindTips(BannerRequest.BannerItem bannerItem, View indicatorTips, TextView tips, ImageView ivArrow) {
        if (!TextUtils.isEmpty(bannerItem.getButtonName())) {
            tips.setText(bannerItem.getButtonName());
        }
        if (!TextUtils.isEmpty(bannerItem.getButtonFontColor())) {
            int fontColor = Color.parseColor(bannerItem.getButtonFontColor());
            tips.setTextColor(fontColor);
            ivArrow.setImageTintList(ColorStateList.valueOf(fontColor));
        }
        if (!TextUtils.isEmpty(bannerItem.getButtonBgColor())) {
            int bgColor = Color.parseColor(bannerItem.getButtonBgColor());
            GradientDrawable drawable = (GradientDrawable) indicatorTips.getBackground();
            drawable.setColor(bgColor);
        }
    }

}
