/*
 * Fills a ViewCache with card-list layouts when its bundle callback fires, and hands out the
 * cached views through one getter per layout. The parent ViewGroup is held weakly so the preloader
 * does not keep it alive. If the parent has been collected, accept logs and skips preloading.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.BundleCallback;

import java.lang.ref.WeakReference;

public class CardViewPreloader implements BundleCallback {
    private final WeakReference<ViewGroup> parentRef;
    private final ViewCache viewCache;

    public CardViewPreloader(Context context, ViewGroup parentView) {
        viewCache = new ViewCache(context);
        parentRef = new WeakReference<>(parentView);
    }

    /**
     * The parent passed on is null once the weak reference has been cleared.
     */
    private View getView(@LayoutRes int layout) {
        return viewCache.getView(layout, parentRef.get());
    }

    /**
     * The bundle is not used. The counts are per layout: seven plain card items, two indicator
     * banners and one of each other kind.
     */
    @Override
    public void accept(Bundle bundle) {
        ViewGroup parent = parentRef.get();
        if (parent == null) {
            Logger.info("preloadView parent is null");
            return;
        }

        viewCache.preloadView(R.layout.card_list_item, parent, 7);
        viewCache.preloadView(R.layout.card_list_empty_item, parent, 1);
        viewCache.preloadView(R.layout.card_list_item_indicator_banner_layout, parent, 2);
        viewCache.preloadView(R.layout.card_list_item_recommend_big_card, parent, 1);
        viewCache.preloadView(R.layout.card_list_group_name_item, parent, 1);
    }

    public View getEmptyItemView() {
        return getView(R.layout.card_list_empty_item);
    }

    public View getGroupNameItemView() {
        return getView(R.layout.card_list_group_name_item);
    }

    public View getIndicatorBannerView() {
        return getView(R.layout.card_list_item_indicator_banner_layout);
    }

    public View getItemView() {
        return getView(R.layout.card_list_item);
    }

    public View getRecommendBigCardView() {
        return getView(R.layout.card_list_item_recommend_big_card);
    }
}
