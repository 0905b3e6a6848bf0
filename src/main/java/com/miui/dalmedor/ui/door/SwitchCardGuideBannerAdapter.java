/*
 * Provides guide banner pages to a BannerPagerAdapter base, one page per
 * SwipeCardPageResourcesInfo. Each page view is inflated from a layout and then cast to
 * GuideBannerView, so that layout's root must be that view. Binding passes the page resources to
 * the view, sends its clicks with that page's info to the single registered listener, and records
 * a tracking event. bindDescription replaces the spoken text with the title, the description and
 * the page position, and removes the click action from the accessibility node.
 */
package com.miui.dalmedor.ui.door;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.SwipeCardPageResourcesInfo;
import com.miui.dalmedor.ui.widget.BannerPagerAdapter;
import com.miui.dalmedor.ui.widget.GuideBannerView;
import com.miui.dalmedor.util.BalanceFormatter;
import com.miui.dalmedor.util.LogUtil;

import tracking.OneTrackHelper;

/**
 * 智能卡切换指示Banner adapter
 */
public class SwitchCardGuideBannerAdapter extends BannerPagerAdapter<SwipeCardPageResourcesInfo> {

    /**
     * Holds a single listener; setting a new one replaces the old one. It may be null, in which
     * case clicks are dropped.
     */
    private OnItemClickListener itemClickListener2;

    public interface OnItemClickListener {
        void onItemClick(SwipeCardPageResourcesInfo bannerInfo);
    }

    public SwitchCardGuideBannerAdapter(Context context) {
        super(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener2 = listener;
    }

    @Override
    public View createItemView() {
        // Inflating with a null parent means the root's layout attributes are not applied at this
        // point.
        return LayoutInflater.from(context).inflate(R.layout.switch_card_guide_banner_item, null);
    }

    private void dispatchItemClick(SwipeCardPageResourcesInfo bannerInfo) {
        if (itemClickListener2 != null) {
            itemClickListener2.onItemClick(bannerInfo);
        }
    }

    @Override
    protected void bindDescription(View view, int index) {
        // 替代为自定义的无障碍语音描述
        int realIndex = toRealPosition(index);
        // The text is read back from the bound title and description views, so it reflects the
        // current binding. Positions are spoken one-based: real index 0 of 3 pages is read as 1
        // and 3.
        String description = BalanceFormatter.join(",",
                ((TextView) view.findViewById(R.id.title_txt)).getText().toString(),
                ((TextView) view.findViewById(R.id.describe_txt)).getText().toString());
        view.setContentDescription(context.getString(R.string.banner_accessibility_page_information_talkback, description, realIndex + 1, getRealCount()));
        // This delegate reports the page as not clickable and removes the click action, so
        // accessibility services announce only the content description.
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(@NonNull View view, @NonNull AccessibilityNodeInfoCompat nodeInfo) {
                super.onInitializeAccessibilityNodeInfo(view, nodeInfo);
                //这里就会将父类提示删除
                nodeInfo.setClickable(false);
                nodeInfo.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
            }
        });
    }

    @Override
    public void bindItemView(View view, SwipeCardPageResourcesInfo bannerInfo, final int position) {
        // A null page info is logged and skipped. The view keeps its previous binding, and no
        // tracking event is sent.
        if (null == bannerInfo) {
            LogUtil.e("SwitchCardGuideBannerAdapter BannerInfo is null");
            return;
        } else {
            LogUtil.i("SwitchCardGuideBannerAdapter BannerInfo: ", bannerInfo.toString());
        }
        GuideBannerView guideBannerView = (GuideBannerView) view;
        // The lambda captures this page's info, so each click reports the page that was bound to
        // the view.
        guideBannerView.setOnItemClickListener(()-> dispatchItemClick(bannerInfo));
        guideBannerView.bindResources(bannerInfo);
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "nfcGuidance");
        eventParams.putParam("tsm_bannerId", bannerInfo.getTraceId());
        // The event fires on every bind, not on click, so a page that is bound again is counted
        // again.
        OneTrackHelper.track("tsm_switchFragment", eventParams);
    }
}
