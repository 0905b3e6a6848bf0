/*
 * Base adapter for a ViewPager banner that loops. With two or more items, getCount adds a mirror
 * page at each end: position 0 shows the last item, the last position shows the first, and
 * toRealPosition maps pager positions back to item indexes. When a mirror page is selected,
 * internalPageListener posts a PageSwitchTask that jumps without animation to the matching real
 * page 500 ms later, so swiping can go on in either direction. Page views are built through the
 * subclass's createItemView and bindItemView, then cached per pager position in pageViews and
 * reused. attachToPager must be called to install the listener, set the adapter and start on
 * position 1.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class BannerPagerAdapter<T> extends PagerAdapter {
    public Context context;
    private ViewPager pager;
    private OnBannerClickListener itemClickListener;
    private ViewPager.OnPageChangeListener externalPageListener;
    /**
     * Created in the constructor on the calling thread's Looper, so the adapter has to be
     * constructed on a thread that has one.
     */
    private Handler handler;
    protected List<T> items;

    /**
     * Keyed by pager position, not item index, so the two mirror pages get views of their own.
     * destroyItem only detaches a view and leaves it here for reuse.
     */
    private SparseArray<View> pageViews = new SparseArray<View>();

    private ViewPager.OnPageChangeListener internalPageListener = new ViewPager.OnPageChangeListener() {

        /**
         * change current position to real index
         * @param position current position in pager
         */
        @Override
        public void onPageSelected(int position) {
            int forcePosition = position;
            // force to change position to followed value
            if (getCount() > 1) {
                // With three items getCount is 5: selecting 0 forces 3, selecting 4 forces 1, and
                // positions 1 to 3 stay as they are. The forced positions are the real pages
                // showing the same items.
                forcePosition = position == 0 ? getCount() - 2 : position == getCount() - 1 ? 1 : position;
                if (position != forcePosition) {
                    // The jump is posted with a 500 ms delay rather than made here; releaseViews
                    // cancels any jump still pending.
                    handler.postDelayed(new PageSwitchTask(pager, forcePosition), 500);
                }
            }
            if (externalPageListener != null) {
                // Outside listeners get the item index. With three items, forced position 1 gives
                // 0 and 3 gives 2; with one item the position is 0, and (0 - 1) % 1 is 0.
                externalPageListener.onPageSelected((forcePosition - 1) % getRealCount());
            }
            // The view passed is for the position actually selected, not the forced one; it is
            // taken from the cache or built if needed.
            onPageShown(createPage(position));
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // Scroll events are forwarded unchanged, in pager positions that include the mirror
            // pages.
            if (externalPageListener != null) {
                externalPageListener.onPageScrolled(arg0, arg1, arg2);
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
            if (externalPageListener != null) {
                externalPageListener.onPageScrollStateChanged(arg0);
            }
        }
    };

    public int getRealCount() {
        return items == null ? 0 : items.size();
    }

    public BannerPagerAdapter(Context context) {
        this.context = context;
        this.handler = new Handler();
    }

    /**
     * Called once per pager position, when that position's view is first built. If it throws,
     * createPage logs the exception and still caches and shows the partly bound view.
     */
    public abstract void bindItemView(View convertView, T item, int pos) throws Exception;

    public abstract View createItemView();

    /**
     * Hook run on every page selection with that page's view; empty by default.
     */
    public void onPageShown(View view) {
    }

    /**
     * Returns the cached view for a pager position, or creates, binds and caches one. The click
     * listener captures the item index, so a mirror page reports the same index as the page it
     * mirrors.
     */
    private View createPage(final int pos) {
        View convertView = pageViews.get(pos);
        final int realPos = toRealPosition(pos);
        if (convertView == null) {
            convertView = createItemView();
            try {
                bindItemView(convertView, items.get(realPos), pos);
            } catch (Exception e) {
                Logger.e("the banner configuration data is error : ", e);
            }
            pageViews.put(pos, convertView);
            // Taps within 850 ms of the last accepted one are dropped before reaching
            // itemClickListener. That listener is read at click time, so it may be set after the
            // views exist.
            convertView.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(realPos);
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * With fewer than two items there are no mirror pages and the position is the index. Otherwise
     * 0 maps to the last item, getCount() - 1 maps to item 0, and the rest shift down by one; for
     * example, position 2 gives 1.
     */
    protected int toRealPosition(int position) {
        int realCount = getRealCount();
        if (realCount < 2) {
            return position;
        }

        int realPos = position - 1;
        if (position == 0) {
            return realCount - 1;
        } else if (position == getCount() - 1) {
            return 0;
        } else {
            return realPos;
        }
    }

    public ViewPager getViewPager() {
        return pager;
    }

    /**
     * release all views that cached by {@link #pageViews}
     */
    public void releaseViews() {
        for (int i = 0; i < pageViews.size(); i++) {
            View pageView = pageViews.get(i);
            if (pageView != null && pageView.getParent() != null) {
                ViewGroup parent = (ViewGroup) (pageView.getParent());
                parent.removeView(pageView);
            }
        }
        pageViews.clear();
        // Also drops pending PageSwitchTask jumps posted by onPageSelected, along with anything
        // else queued on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    public void setItemClickListener(OnBannerClickListener listener) {
        itemClickListener = listener;
    }

    protected void bindDescription(View convertView, int pos) {
        // The default description is the string resource followed by the 1-based item index. With
        // three items, pager positions 1 and 4 both end in 1.
        convertView.setContentDescription(context.getString(R.string.banner_accessibility_description) + (toRealPosition(pos) + 1));
    }

    /**
     * The listener is installed before setAdapter, and setCurrentItem(1) comes after it, so the
     * first real page is shown instead of the mirror at 0. The pager itself is marked not
     * important for accessibility, while each page carries its own description.
     */
    public void attachToPager(ViewPager pager) {
        this.pager = pager;
        pager.setOnPageChangeListener(internalPageListener);
        this.pager.setAdapter(this);
        this.pager.setCurrentItem(1);
        pager.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setItems(List<T> items) {
        // Replaces the list reference and notifies the pager; getCount and toRealPosition read the
        // new size right away.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; it stays in pageViews, and instantiateItem adds it back when the
        // page returns.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        } else {
            int realCount = items.size();
            // One item gives 1 page with no mirrors; n items with n > 1 give n + 2 pages.
            return realCount > 1 ? realCount + 2 : items.size();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View convertView = createPage(position);
        // The description is rebound on every instantiation, while item content is bound only once
        // per position.
        bindDescription(convertView, position);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(convertView, params);
        return convertView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        externalPageListener = listener;
    }

    public interface OnBannerClickListener {
        void onItemClick(int position);
    }

    /**
     * Holds the pager weakly so a pending jump doesn't keep it alive. If the pager has been
     * collected, the task does nothing.
     */
    private static class PageSwitchTask implements Runnable {
        private final WeakReference<ViewPager> pagerRef;
        private final int position;

        PageSwitchTask(ViewPager pager, int position) {
            this.pagerRef = new WeakReference<>(pager);
            this.position = position;
        }

        @Override
        public void run() {
            ViewPager pager = pagerRef.get();
            if (pager != null) {
                pager.setCurrentItem(position, false);
            }
        }
    }

}
