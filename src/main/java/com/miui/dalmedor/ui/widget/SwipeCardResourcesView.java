/*
 * Shows swipe-card page resources as tappable tiles inside one rounded container. setData removes
 * entries whose end time has passed and hides the view if none remain; otherwise it rebuilds every
 * child, choosing a layout from the count. Each tile gets a two-state background whose rounded
 * corners match where it sits in the container's outer shape. Each tile is filled from the single
 * shared resolver, which must receive setResourcesInfo before its getters are read for that item.
 * Binding a tile reports an exposure event; tapping it reports a click event and then calls the
 * optional listener.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import tracking.OneTrackHelper;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.SwipeCardPageResourcesInfo;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.ImageUrls;
import com.miui.dalmedor.util.SwipeCardResourceResolver;

import java.util.Iterator;
import java.util.List;

public class SwipeCardResourcesView extends LinearLayout {
    @NonNull
    private final LayoutInflater inflater;
    /**
     * One resolver serves every tile; bindItem loads each item into it and reads it straight away,
     * so its getters always reflect the most recently bound item.
     */
    @NonNull
    private final SwipeCardResourceResolver cardHelper;
    /**
     * Optional; onItemClicked checks it for null, so clicks with no listener set still report the
     * tracking event.
     */
    private OnItemClickListener itemClickListener;

    public SwipeCardResourcesView(@NonNull Context context) {
        this(context, null);
    }

    public SwipeCardResourcesView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeCardResourcesView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.inflater = LayoutInflater.from(context);
        this.cardHelper = new SwipeCardResourceResolver(context);

        setShowDividers(SHOW_DIVIDER_MIDDLE);
        // The container is rounded on all four corners; the device check picks the blur or the
        // lite background color.
        setBackground(createCornerDrawable(
                DeviceUtils.isNormalAndHighUltraDevice() ? R.color.swipe_card_res_view_blur_bg : R.color.swipe_card_res_view_lite_bg,
                true, true, true, true
        ));
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Removes expired entries from the caller's list itself, so the caller sees a shorter list
     * afterwards.
     */
    public void setData(List<SwipeCardPageResourcesInfo> data) {
        if (data == null || data.size() == 0) {
            setVisibility(GONE);
            return;
        }
        for (Iterator<SwipeCardPageResourcesInfo> iterator = data.iterator(); iterator.hasNext(); ) {
            SwipeCardPageResourcesInfo info = iterator.next();
            // An entry stays while its end time is at or after now, measured in epoch
            // milliseconds.
            if (info.getEndTime() < System.currentTimeMillis()) {
                iterator.remove();
            }
        }
        if (data.size() == 0) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Old tiles are cleared only after the empty cases return, so a hidden view keeps its
        // previous children.
        removeAllViews();

        // Refreshed once per rebuild, before any item is bound from the resolver.
        cardHelper.updateDarkMode();
        cardHelper.updateLanguage();

        int size = data.size();
        // Only the first six entries are shown; in the four-or-five branch only the first four
        // are. For example, five entries show indexes 0 to 3, and index 4 is dropped.
        if (size > 5) {
            // 6 or more items: the first 6 in two rows of 3
            ViewGroup g1 = createGroupLayout();
            ViewGroup g2 = createGroupLayout();
            // A vertical container holds the two rows, and each row from createGroupLayout is
            // horizontal.
            setupDivider(this, false);
            addView(g1);
            addView(g2);

            // Corner flags follow the outer shape: item 0 gets top-left, item 2 top-right, item 3
            // bottom-left and item 5 bottom-right, so the inner tiles stay square.
            g1.addView(createItemView(data.get(0), false, true, false, false, false));
            g1.addView(createItemView(data.get(1), false, false, false, false, false));
            g1.addView(createItemView(data.get(2), false, false, true, false, false));
            g2.addView(createItemView(data.get(3), false, false, false, true, false));
            g2.addView(createItemView(data.get(4), false, false, false, false, false));
            g2.addView(createItemView(data.get(5), false, false, false, false, true));
        } else if (size > 3) {
            // 4 or 5 items: one big item above a row of 3
            ViewGroup g1 = createGroupLayout();
            ViewGroup g2 = createGroupLayout();
            setupDivider(this, false);
            addView(g1);
            addView(g2);

            // The big tile spans the top edge, so it rounds both top corners; the first and last
            // tiles of the lower row round the bottom corners.
            g1.addView(createItemView(data.get(0), true, true, true, false, false));
            g2.addView(createItemView(data.get(1), false, false, false, true, false));
            g2.addView(createItemView(data.get(2), false, false, false, false, false));
            g2.addView(createItemView(data.get(3), false, false, false, false, true));
        } else if (size > 1) {
            // 2 or 3 items in a single row
            setupDivider(this, true);

            for (int i = 0; i < size; i++) {
                boolean isFirst = i == 0, isLast = i == (size - 1);
                // The first tile rounds both left corners and the last rounds both right corners.
                // With two entries, tile 0 gets LT and LB and tile 1 gets RT and RB.
                addView(createItemView(data.get(i), false, isFirst, isLast, isFirst, isLast));
            }
        } else if (size > 0) {
            // 1 item, shown big
            addView(createItemView(data.get(0), true, true, true, true, true));
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Both states share the same corner pattern. Only the fill color differs: the device-dependent
     * base color when not pressed, and the pressed color while pressed.
     */
    private StateListDrawable createBackground(
            boolean setLT, boolean setRT, boolean setLB, boolean setRB) {
        StateListDrawable states = new StateListDrawable();
        states.addState(
                new int[]{-android.R.attr.state_pressed},
                createCornerDrawable(
                        DeviceUtils.isNormalAndHighUltraDevice()
                                ? R.color.swipe_card_res_view_blur_bg : R.color.swipe_card_res_view_lite_bg,
                        setLT, setRT, setLB, setRB
                )
        );
        states.addState(
                new int[]{android.R.attr.state_pressed},
                createCornerDrawable(R.color.swipe_card_res_view_bg_pressed, setLT, setRT, setLB, setRB)
        );
        return states;
    }

    private GradientDrawable createCornerDrawable(
            int bgColorRes, boolean setLT, boolean setRT, boolean setLB, boolean setRB) {
        Resources res = getResources();

        GradientDrawable gradientDrawable = new GradientDrawable();
        int cornerRadius = res.getDimensionPixelSize(R.dimen.swipe_card_res_view_container_radius);
        float leftTop = setLT ? cornerRadius : 0;
        float rightTop = setRT ? cornerRadius : 0;
        float rightBottom = setRB ? cornerRadius : 0;
        float leftBottom = setLB ? cornerRadius : 0;

        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(res.getColor(bgColorRes));
        // GradientDrawable reads radii as x and y pairs in the order top-left, top-right,
        // bottom-right, bottom-left. For example, only setLT with radius r gives
        // {r,r,0,0,0,0,0,0}.
        gradientDrawable.setCornerRadii(new float[]{
                leftTop, leftTop,
                rightTop, rightTop,
                rightBottom, rightBottom,
                leftBottom, leftBottom});
        return gradientDrawable;
    }

    private LinearLayout createGroupLayout() {
        LinearLayout layout = new LinearLayout(getContext());
        setupDivider(layout, true);
        return layout;
    }

    /**
     * The small layout is inflated against this view for its layout params but not attached; the
     * caller adds the tile to this container or to a row.
     */
    private View createItemView(SwipeCardPageResourcesInfo info, boolean isBig, boolean setLT, boolean setRT, boolean setLB, boolean setRB) {
        View view = inflater.inflate(
                isBig ? R.layout.swipe_card_res_view_item_big : R.layout.swipe_card_res_view_item_small,
                SwipeCardResourcesView.this, false
        );
        view.setBackground(createBackground(setLT, setRT, setLB, setRB));
        bindItem(info, view);
        return view;
    }

    private void bindItem(SwipeCardPageResourcesInfo pageInfo, View view) {
        // A null entry still yields a tile, but it is GONE and so takes up no space.
        if (pageInfo == null) {
            view.setVisibility(GONE);
            return;
        }
        long traceID = pageInfo.getTraceId();
        // Reports the exposure event on every bind, so each setData call reports every tile again.
        reportSwitchEvent(false, traceID);
        TextView title = view.findViewById(R.id.title);
        TextView desc = view.findViewById(R.id.desc);
        ImageView icon = view.findViewById(R.id.icon);
        TextView tip = view.findViewById(R.id.tip);
        // Must come before the getters below, since they read whatever item was set last.
        cardHelper.setResourcesInfo(pageInfo);
        // The title is kept here because the resolver moves on to later items before any click
        // happens.
        String titleText = cardHelper.getTitleText();
        title.setText(titleText);
        // Only one of the item layouts may have the desc view, so a missing view is skipped.
        if (desc != null)
            desc.setText(cardHelper.getSubtitleText());
        String tipText = cardHelper.getSubscriptText();
        if (TextUtils.isEmpty(tipText)) {
            tip.setVisibility(GONE);
        } else {
            tip.setVisibility(VISIBLE);
            tip.setText(tipText);
        }
        // The request is tied to this view's lifecycle, and the icon URL comes from the resolver's
        // current item.
        Glide.with(this).load(ImageUrls.buildImageUrl(cardHelper.getIconUrl(), null)).into(icon);
        view.setOnClickListener(v -> onItemClicked(traceID, pageInfo, view, titleText, v));
    }

    private void onItemClicked(long traceID, SwipeCardPageResourcesInfo pageInfo, View view, String title, View v) {
        // The click event is reported before the listener runs, so the event is sent even if the
        // listener throws. The listener receives the tile view, not the click argument.
        reportSwitchEvent(true, traceID);
        if (itemClickListener != null)
            itemClickListener.onItemClick(pageInfo, view, title);
    }

    /**
     * Both events carry the trace id as the banner id; only the click event adds a click id and
     * uses its own event name.
     */
    private void reportSwitchEvent(boolean click, long traceID) {
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_bannerId", traceID);
        if (click) {
            eventParams.putParam("tsm_clickId", "banner");
            OneTrackHelper.track("tsm_switchClick", eventParams);
        } else {
            OneTrackHelper.track("tsm_switchFragment", eventParams);
        }
    }

    /**
     * Sets up a LinearLayout as a row or column with dividers only between children; the divider
     * padding insets each divider at both of its ends.
     */
    private void setupDivider(LinearLayout v, boolean horizontal) {
        Resources res = getResources();
        int dividerDrawableRes, paddingRes, orientation;
        if (horizontal) {
            dividerDrawableRes = R.drawable.swipe_card_res_view_divider_h;
            paddingRes = R.dimen.swipe_card_res_view_separator_h_padding;
            orientation = LinearLayout.HORIZONTAL;
        } else {
            dividerDrawableRes = R.drawable.swipe_card_res_view_divider_v;
            paddingRes = R.dimen.swipe_card_res_view_separator_v_padding;
            orientation = LinearLayout.VERTICAL;
        }
        v.setOrientation(orientation);
        v.setShowDividers(SHOW_DIVIDER_MIDDLE);
        v.setDividerDrawable(ResourcesCompat.getDrawable(res, dividerDrawableRes, null));
        v.setDividerPadding(res.getDimensionPixelSize(paddingRes));
    }

    public interface OnItemClickListener {
        void onItemClick(SwipeCardPageResourcesInfo item, View view, String title);
    }
}
