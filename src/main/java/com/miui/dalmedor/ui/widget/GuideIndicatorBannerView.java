/*
 * Shows a ViewPager banner with an optional indicator bar and timed auto-advance. setData or
 * updateData hands items to a BannerPagerAdapter, attaches it to the pager found in
 * onFinishInflate and registers pageChangeListener. That listener moves the indicator when a page
 * is selected, and pauses or resumes the timer on drag and idle. Auto-scroll is a chain of single
 * delayed posts on a main-thread Handler: each post advances one page, and the next one is posted
 * when the listener reports the idle state. Touch dispatch and an accessibility delegate also
 * pause or hand off scrolling, and detaching clears all pending posts.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;

import java.util.List;

public class GuideIndicatorBannerView<T> extends FrameLayout {
    /**
     * Delay in milliseconds between auto-advance steps, 5000 by default through initialize. It is
     * read at each post, so a change applies from the next post onward.
     */
    private int scrollInterval;
    private ViewPager viewPager;
    private ViewPagerIndicatorBar indicatorBar;
    private BannerPagerAdapter<T> adapter;
    private Handler handler;
    /**
     * Whether timed paging is wanted; when false, the page listener neither starts nor stops the
     * timer.
     */
    private boolean autoScroll = true;
    /**
     * Touch-down position, compared against each ACTION_MOVE in dispatchTouchEvent.
     */
    private float downX;
    private float downY;

    private final Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            int currentItem = viewPager.getCurrentItem();
            // Wraps to the first page after the last: with 3 pages, item 2 becomes (2 + 1) % 3 =
            // 0.
            currentItem = (currentItem + 1) % adapter.getCount();
            viewPager.setCurrentItem(currentItem);
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (indicatorBar != null) {
                indicatorBar.setSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Dragging cancels the pending step so the page does not jump under the finger;
            // reaching idle posts a fresh full interval.
            if (autoScroll) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    stopAutoScroll();
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    startAutoScroll();
                }
            }
        }
    };

    public GuideIndicatorBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        setScrollInterval(5000);

        handler = new Handler(Looper.getMainLooper());
    }

    private void startAutoScroll() {
        // With zero or one page there is nothing to rotate, so nothing is posted, which also keeps
        // the runnable's modulo off a zero count at posting time. The adapter must already be set.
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
        // Claims the gesture for the pager once it is more horizontal than vertical. For example,
        // a move of 30 px across and 10 px down stops the parent from intercepting, while a mostly
        // vertical move hands interception back so an enclosing scroller can scroll.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // The end of each gesture releases the request so the parent can intercept the
                // next one.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * 设置是否自动滑动
     */
    public void setAutoScrollEnabled(boolean autoScrollEnabled) {
        autoScroll = autoScrollEnabled;
        // Before setData there is no adapter; the flag is stored and used once setData runs.
        if (adapter == null) {
            return;
        }
        if (autoScroll) {
            startAutoScroll();
        } else {
            stopAutoScroll();
        }
    }

    public void scrollIndicator(int scrollXOffset, int scrollYOffset) {
        if (indicatorBar != null) {
            indicatorBar.setItemSize(scrollXOffset, scrollYOffset);
        }
    }

    public void moveIndicator(int listMoveX, int listMoveY) {
        if (indicatorBar != null) {
            indicatorBar.setSelectedSize(listMoveX, listMoveY);
        }
    }

    public void setData(BannerPagerAdapter<T> adapter, List<T> bannerItems) {
        // Only the first adapter passed is kept; later calls reuse it and just swap in the new
        // items.
        if (this.adapter == null) {
            this.adapter = adapter;
        }
        if (indicatorBar != null) {
            // A null list gives zero indicator entries.
            indicatorBar.setIndicatorNum(bannerItems != null ? bannerItems.size() : 0);
        }
        this.adapter.setOnPageChangeListener(pageChangeListener);
        this.adapter.setItems(bannerItems);
        this.adapter.attachToPager(viewPager);
        if (autoScroll) {
            // Stopping first leaves only one pending step and restarts the full interval for the
            // new data.
            stopAutoScroll();
            startAutoScroll();
        }

        // Installs a new delegate on every call; it pauses auto-scroll while a child holds
        // accessibility focus.
        ViewCompat.setAccessibilityDelegate(this, new AccessibilityDelegate());
    }

    /** Shows one image page per URL. */
    @SuppressWarnings("unchecked")
    public void updateData(List<String> imageUrls) {
        // The double casts let a String adapter and URL list pass as type T. When an adapter is
        // already stored, setData keeps that one, so the new ImageUrlAdapter is used only on the
        // first data call.
        setData((BannerPagerAdapter<T>) (BannerPagerAdapter<?>) new ImageUrlAdapter(getContext()), (List<T>) (List<?>) imageUrls);
    }

    private static class ImageUrlAdapter extends BannerPagerAdapter<String> {
        ImageUrlAdapter(Context context) {
            super(context);
        }

        @Override
        public View createItemView() {
            ImageView imageView = new ImageView(context);
            // Center-crop makes each image fill the page whatever its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return imageView;
        }

        @Override
        public void bindItemView(View convertView, String item, int pos) {
            Glide.with(context).load(item).into((ImageView) convertView);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (adapter != null) {
            adapter.releaseViews();
        }
        if (handler != null) {
            // A null token removes every pending post on this Handler, so no auto-scroll step runs
            // after detach.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The indicator bar may be absent from the layout, hence the null checks on it elsewhere;
        // viewPager is used without checks.
        viewPager = findViewById(R.id.guide_viewpager);
        indicatorBar = findViewById(R.id.guide_indicatorBar);
    }

    /**
     * 背景
     */
    public void setIndicatorBarBackground(int backgroundResId) {
        if (indicatorBar != null) {
            indicatorBar.setImageResource(backgroundResId);
        }
    }

    /**
     * 自动滑动的周期ms
     */
    public void setScrollInterval(int scrollInterval) {
        this.scrollInterval = scrollInterval;
    }

    private class AccessibilityDelegate extends AccessibilityDelegateCompat {
        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
            // Pauses paging while screen-reader focus is on a child so the page stays put;
            // clearing focus resumes paging only if auto-scroll is enabled.
            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                stopAutoScroll();
            } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
                if (autoScroll) {
                    startAutoScroll();
                }
            }
            return super.onRequestSendAccessibilityEvent(host, child, event);
        }
    }
}
