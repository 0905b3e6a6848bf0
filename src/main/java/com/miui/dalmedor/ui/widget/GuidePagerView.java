/*
 * Wraps a ViewPager that pages through a BannerPagerAdapter with a page transformer and no timer.
 * setAdapter, which also wires internalPageChangeListener and the transformer, must be called
 * before setData or setDataAndCurrentItem. Only scroll-state changes are forwarded to the optional
 * external listener.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.miui.dalmedor.R;

import java.util.List;

public class GuidePagerView<T> extends FrameLayout {
    private ViewPager viewPager;
    private BannerPagerAdapter<T> adapter;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Forwards only onPageScrollStateChanged. The external listener field is read on each
     * callback, so it can be set or replaced at any time.
     */
    private final ViewPager.OnPageChangeListener internalPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    public GuidePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showSecondPage() {
        this.viewPager.arrowScroll(2);
    }

    public void setAdapter(BannerPagerAdapter<T> adapter, ViewPager.PageTransformer pageTransformer) {
        this.adapter = adapter;
        this.adapter.setOnPageChangeListener(internalPageChangeListener);
        // false keeps the normal child drawing order while the transformer runs.
        this.viewPager.setPageTransformer(false, pageTransformer);
    }

    public void setData(List<T> bannerItems) {
        adapter.setItems(bannerItems);
        // Items are set before attaching so the pager sees the new list when the adapter attaches.
        adapter.attachToPager(viewPager);
    }

    /**
     *
     * @param bannerItems 数据
     * @param currentItem 设置当前显示的条目
     */
    public void setDataAndCurrentItem(List<T> bannerItems, int currentItem) {
        // Does not attach the adapter; it expects an earlier setData to have done so, then jumps
        // to currentItem.
        adapter.setItems(bannerItems);
        viewPager.setCurrentItem(currentItem);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (adapter != null) {
            // Lets the adapter release its page views when this view leaves the window.
            adapter.releaseViews();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        viewPager = findViewById(R.id.guide_viewpager);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    public void setPageMargin(int pageMargin) {
        this.viewPager.setPageMargin(pageMargin);
    }
}
