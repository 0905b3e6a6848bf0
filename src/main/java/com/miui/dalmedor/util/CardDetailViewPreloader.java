/*
 * Warms a ViewCache with views of three layouts, each paired with its own weakly held container,
 * and hands them out through the three getters. accept reads a card count from a Bundle and
 * preloads two first-layout views for each card added since the last call. While the stored count
 * is still zero, it also preloads one view of each of the other two layouts.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.miui.dalmedor.ui.BundleCallback;

import java.lang.ref.WeakReference;

/**
 * 按卡片数量预热三组布局视图，并从缓存中取出对应视图。
 */
public class CardDetailViewPreloader implements BundleCallback {
    private final ViewCache viewPool;
    private final int firstLayoutId;
    private final int secondLayoutId;
    private final int thirdLayoutId;
    /**
     * Held weakly; get() may return null, which is passed to ViewCache as is.
     */
    private final WeakReference<ViewGroup> firstContainer;
    private final WeakReference<ViewGroup> secondContainer;
    private final WeakReference<ViewGroup> thirdContainer;
    private int cardCount;

    public CardDetailViewPreloader(Context context, int contentLayoutId, ViewGroup contentContainer,
                              int navigationLayoutId, ViewGroup navigationContainer,
                              int quickLayoutId, ViewGroup quickContainer) {
        viewPool = new ViewCache(context);
        firstLayoutId = contentLayoutId;
        firstContainer = new WeakReference<>(contentContainer);
        secondLayoutId = navigationLayoutId;
        secondContainer = new WeakReference<>(navigationContainer);
        thirdLayoutId = quickLayoutId;
        thirdContainer = new WeakReference<>(quickContainer);
    }

    private View inflateView(int layoutId, ViewGroup container) {
        return viewPool.getView(layoutId, container);
    }

    @Override
    public void accept(Bundle param) {
        if (param == null) {
            LogUtil.warn("preloadView param is null");
            return;
        }

        int targetCardCount = param.getInt("card_detail_adapter_card_count", 1);
        viewPool.preloadView(firstLayoutId, firstContainer.get(),
                targetCardCount > cardCount ? 2 * (targetCardCount - cardCount) : 0);
        // A target of 0 leaves the count at 0, so these two layouts are preloaded again on the
        // next call.
        if (cardCount == 0) { //需要提前预热底部两层组件
            viewPool.preloadView(secondLayoutId, secondContainer.get(), 1);
            viewPool.preloadView(thirdLayoutId, thirdContainer.get(), 1);
        }
        cardCount = targetCardCount;
    }

    public View getFirstView() {
        return inflateView(firstLayoutId, firstContainer.get());
    }

    public View getSecondView() {
        return inflateView(secondLayoutId, secondContainer.get());
    }

    public View getThirdView() {
        return inflateView(thirdLayoutId, thirdContainer.get());
    }
}
