/*
 * The container passed to the pool is held weakly and is the given parent or, for an Activity, its
 * decor view; for any other context it is null. Each accept call preloads only the growth in count
 * since the previous call, and createView then takes views from the pool.
 */
package com.miui.dalmedor.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import com.miui.dalmedor.ui.BundleCallback;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Preloads views of one layout into a ViewCache, sized by the "setting_count" carried in a Bundle,
 * so later createView calls can reuse them.
 */
public class ViewPreloader implements BundleCallback {

    private final int layoutRes;

    private final WeakReference<ViewGroup> containerRef;

    private final ViewCache viewPool;

    /**
     * Count from the previous bundle, stored even when the new one is smaller.
     */
    private int lastCount;

    public ViewPreloader(Context context, @LayoutRes int layoutRes, ViewGroup parent) {
        this.viewPool = new ViewCache(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            containerRef = new WeakReference<>(parent == null ? ((ViewGroup) activity.getWindow().getDecorView()) : parent);
        } else {
            containerRef = new WeakReference<>(null);
        }
        this.layoutRes = layoutRes;
    }

    public static Bundle createBundle(List<?> list) {
        Bundle bundle = new Bundle();
        // A null list counts as 0.
        final int count = list == null ? 0 : list.size();
        bundle.putInt("setting_count", count);
        return bundle;
    }

    @Override
    public void accept(Bundle bundle) {
        if (bundle == null) {
            LogUtil.d("preloadView param is null");
            return;
        }
        final int count = bundle.getInt("setting_count", 0);
        // Example: counts 5, 8, 4, 8 preload 5, 3, 0 and 4 views, because a drop lowers lastCount.
        viewPool.preloadView(layoutRes, containerRef.get(), count > lastCount ? count - lastCount : 0);
        lastCount = count;
    }

    public View createView() {
        // Takes a view from the pool with no parent.
        return inflateView(layoutRes, null);
    }

    protected View inflateView(@LayoutRes int layoutRes, ViewGroup parent) {
        return viewPool.getView(layoutRes, parent);
    }

    /**
     * 预加载 layoutRes 布局，以复用现有的布局对象。
     *
     * @param count 预先加载布局的数量。
     */
    protected void preloadViews(@LayoutRes int layoutRes, ViewGroup parent, int count) {
        // A null parent falls back to the container chosen in the constructor.
        this.viewPool.preloadView(layoutRes, parent == null ? containerRef.get() : parent, count);
    }
}
