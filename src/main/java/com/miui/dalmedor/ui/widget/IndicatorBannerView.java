/*
 * Runs an auto-advancing banner of BannerRequest.BannerItem pages with an indicator bar, using its
 * own IndicatorBannerAdapter created on the first setData and no switch to turn the timer off.
 * Auto-scroll is a chain of delayed posts on a main-thread Handler. It resumes whenever the pager
 * goes idle and is cancelled while dragging or on detach. updateData instead attaches a separate
 * ImagePagerAdapter that only moves the indicator. Both child views come from the inflated layout
 * and are used without null checks.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.ViewPreloader;

import java.util.List;

import tsm.request.BannerRequest;

public class IndicatorBannerView extends FrameLayout {
    private int scrollInterval;
    private ViewPager viewPager;
    private ViewPagerIndicatorBar indicatorBar;
    private IndicatorBannerAdapter adapter;
    private Handler handler;
    private float downX;
    private float downY;

    /**
     * Checks for an empty adapter before the modulo; with 4 items, item 3 wraps to (3 + 1) % 4 =
     * 0.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            int currentItem = viewPager.getCurrentItem();
            int num = adapter.getCount();
            if (num > 0) {
                currentItem = (currentItem + 1) % num;
                viewPager.setCurrentItem(currentItem);
            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            indicatorBar.setSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Any drag cancels the pending step, and the next idle posts a new full interval; this
            // is unconditional because this view has no auto-scroll flag.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                stopAutoScroll();
            } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                startAutoScroll();
            }
        }
    };

    public IndicatorBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        setScrollInterval(5000);

        handler = new Handler(Looper.getMainLooper());
    }

    private void startAutoScroll() {
        // Posts only with two or more items, and needs setData to have created the adapter.
        if (adapter.getCount() > 1) {
            handler.postDelayed(autoScrollRunnable, scrollInterval);
        }
    }

    private void stopAutoScroll() {
        if (adapter.getCount() > 1) {
            handler.removeCallbacks(autoScrollRunnable);
        }
    }

    private void setImagePagerClickListener(BannerPagerAdapter.OnBannerClickListener listener) {
        adapter.setItemClickListener(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move wider than it is tall, for example 40 px across and 5 px down, stops the
                // parent from intercepting so the pager keeps the swipe.
                if (Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    public void scrollIndicator(int scrollXOffset, int scrollYOffset) {
        indicatorBar.setItemSize(scrollXOffset, scrollYOffset);
    }

    public ViewPreloader getItemPreLoader() {
        // Null until setData creates the adapter.
        return adapter == null ? null : adapter.getViewProvider();
    }

    public void setDataWithClickListener(BannerPagerAdapter.OnBannerClickListener clickListener,
                                         List<BannerRequest.BannerItem> bannerItems) {
        // setData runs first so the adapter exists when the click listener is attached.
        setData(bannerItems);
        setImagePagerClickListener(clickListener);
    }

    public void setData(List<BannerRequest.BannerItem> bannerItems) {
        if (adapter == null) {
            adapter = new IndicatorBannerAdapter(getContext());
        }
        // A null list gives zero indicator entries.
        indicatorBar.setIndicatorNum(bannerItems != null ? bannerItems.size() : 0);
        adapter.setOnPageChangeListener(pageChangeListener);
        adapter.setItems(bannerItems);
        adapter.attachToPager(viewPager);
        // Restarting rather than just starting keeps only one step pending and begins the interval
        // afresh for the new items.
        stopAutoScroll();
        startAutoScroll();
    }

    /** Shows one page per image URL (no automatic scrolling); a tap reports the page to the listener. */
    public void updateData(ImagePagerAdapter.ImagePagerClickListener listener, List<String> imageUrls) {
        // This adapter is local and not stored in the adapter field. getItemPreLoader, the click
        // listener setter and onDetachedFromWindow therefore still act on the
        // IndicatorBannerAdapter, if there is one.
        ImagePagerAdapter imageAdapter = new ImagePagerAdapter(getContext(), listener);
        indicatorBar.setIndicatorNum(imageUrls != null ? imageUrls.size() : 0);
        imageAdapter.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicatorBar.setSelected(position);
            }
        });
        imageAdapter.setItems(imageUrls);
        imageAdapter.attachToPager(viewPager);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (adapter != null) {
            adapter.releaseViews();
        }
        if (handler != null) {
            // A null token removes every pending post on this Handler, ending auto-scroll.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        viewPager = findViewById(R.id.viewpager);
        indicatorBar = findViewById(R.id.indicatorBar);
    }

    /**
     * 背景
     */
    public void setIndicatorBarBackground(int backgroundResId) {
        indicatorBar.setImageResource(backgroundResId);
    }

    /**
     * 自动滑动的周期ms
     */
    public void setScrollInterval(int scrollInterval) {
        this.scrollInterval = scrollInterval;
    }
}
