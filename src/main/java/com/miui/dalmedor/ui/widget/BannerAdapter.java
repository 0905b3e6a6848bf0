/*
 * Binds banner configuration entries into pages of the looping banner pager. Each page is inflated
 * from auto_banner and filled with title, description, colors and a Glide-loaded image, then given
 * an accessibility description naming its real index and the total count. Looping and caching are
 * handled by BannerPagerAdapter, which calls createItemView and bindItemView once per pager
 * position and bindDescription on every instantiation. A color string that Color.parseColor can't
 * read throws out of bindItemView, and the base class's createPage catches and logs it.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.util.AccessibilityHelper;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.SanitizedUrl;
import com.miui.dalmedor.util.ViewUtils;

public class BannerAdapter extends BannerPagerAdapter<ConfigInfo.BannerInfo> {

    public BannerAdapter(Context context) {
        super(context);
    }

    private static void onBannerLayoutChange(
            View view,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {
        // A layout pass that leaves all four edges where they were skips the margin update.
        if (oldLeft == left && oldRight == right && oldTop == top && oldBottom == bottom)
            return;

        // re-apply the horizontal image margin whenever the banner bounds change
        final View imageLayout = view.findViewById(R.id.mipay_banner_image_layout);
        ViewUtils.setMarginHorizontal(imageLayout, R.dimen.auto_banner_image_margin_horizontal);
    }

    @Override
    public View createItemView() {
        // Inflated with a null parent, so the layout root's own layout params are dropped;
        // instantiateItem adds the view with MATCH_PARENT params instead.
        return LayoutInflater.from(context).inflate(R.layout.auto_banner, null);
    }

    @Override
    protected void bindDescription(View convertView, int pos) {
        // Pager positions include the two mirror pages, so the index is mapped first. With three
        // banners, pager position 1 gives real index 0, and the format string receives 1 and 3.
        int realPos = toRealPosition(pos);
        ConfigInfo.BannerInfo bannerInfo = items.get(realPos);
        convertView.setContentDescription(context.getString(
                R.string.banner_accessibility_page_information_talkback,
                DateUtils.join(",", new String[]{bannerInfo.mTitle, bannerInfo.mDescription}),
                realPos + 1, getRealCount()));
        AccessibilityHelper.getInstance().setButtonAccessibility(convertView);
    }

    @Override
    public void bindItemView(View convertView, ConfigInfo.BannerInfo item, int position) {
        Logger.d("BannerAdapter BannerInfo: ", item.toString());
        final TextView titleView = convertView.findViewById(R.id.mipay_title_txt);
        final TextView describeView = convertView.findViewById(R.id.mipay_describe_txt);
        final ImageView bannerImageView = convertView.findViewById(R.id.mipay_banner_image);

        // A size of zero or less keeps the size from the layout; positive values are taken as dp.
        if (item.mTitleSize > 0) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.mTitleSize);
        }
        // A null or empty color string keeps the layout's color.
        String titleCorlor = item.getTitleColor(context);
        if (!TextUtils.isEmpty(titleCorlor)) {
            titleView.setTextColor(Color.parseColor(titleCorlor));
        }
        // A null or empty title sets the view GONE, so it takes no room in the layout.
        if (TextUtils.isEmpty(item.mTitle)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(item.mTitle);
            titleView.setVisibility(View.VISIBLE);
        }

        if (item.mDescriptionSize > 0) {
            describeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.mDescriptionSize);
        }
        String describeColor = item.getDescriptionColor(context);
        if (!TextUtils.isEmpty(describeColor)) {
            describeView.setTextColor(Color.parseColor(describeColor));
        }
        if (TextUtils.isEmpty(item.mDescription)) {
            describeView.setVisibility(View.GONE);
        } else {
            describeView.setText(item.mDescription);
            describeView.setVisibility(View.VISIBLE);
        }

        String backgroundColor = item.getBackgroundColor(context);
        if (!TextUtils.isEmpty(backgroundColor)) {
            convertView.setBackgroundColor(Color.parseColor(backgroundColor));
        }

        // SanitizedUrl.create wraps mBannerImg before Glide loads it asynchronously into the image
        // view.
        Glide.with(context)
                .load(SanitizedUrl.create(item.mBannerImg))
                .into(bannerImageView);

        // bindItemView only runs on a freshly created view, so each page view gets this listener
        // once.
        convertView.addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        onBannerLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }
}
