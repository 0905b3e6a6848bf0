/*
 * Supplies preloaded and inflated views for a card settings screen. The banner view is inflated
 * once and cached, while the expire and not-verify item views are inflated anew on each call.
 * bindCards passes the card list to the superclass on every call, but hands layouts to
 * preloadViews only the first time: the expire or not-verify layout for a personalized bound card,
 * then the banner.
 */
package com.miui.dalmedor.util;

import android.app.Activity;
import android.view.View;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;

import java.util.List;

public class CardSettingsAdapter extends ViewPreloader {
    private final static int EXPIRE_ITEM_LAYOUT = R.layout.mi_pay_settings_expire_item;
    private final static int NOT_VERIFY_ITEM_LAYOUT = R.layout.mi_pay_settings_not_verify_item;
    private final static int BANNER_LAYOUT = R.layout.mi_pay_indicator_banner_layout;
    private IndicatorBannerView bannerView;
    private boolean initialized;

    public CardSettingsAdapter(Activity activity) {
        super(activity, R.layout.mi_pay_settings_list_item, null);
    }

    /**
     * Cached after the first inflation, so every caller shares one banner instance.
     */
    public IndicatorBannerView getBannerView() {
        if (bannerView == null) {
            bannerView = (IndicatorBannerView) inflateView(BANNER_LAYOUT, null);
        }
        return bannerView;
    }

    public View getExpireView() {
        return inflateView(EXPIRE_ITEM_LAYOUT, null);
    }

    public View getNotVerifyView() {
        return inflateView(NOT_VERIFY_ITEM_LAYOUT, null);
    }

    /**
     * accept receives every new list; the preload step below runs once.
     */
    public void bindCards(List<?> cards, BankCardInfo bindedCard) {
        super.accept(ViewPreloader.createBundle(cards));
        if (initialized) {
            return;
        }
        // Only a personalized card gets an extra layout: a timed-out activation uses the expire
        // item, otherwise the not-verify item.
        if (bindedCard != null && bindedCard.isCardPersonalized()) {
            if (bindedCard.isActivateTimeOut()) {
                preloadViews(EXPIRE_ITEM_LAYOUT, null, 1);
            } else {
                preloadViews(NOT_VERIFY_ITEM_LAYOUT, null, 1);
            }
        }
        preloadViews(BANNER_LAYOUT, null, 1);
        initialized = true;
    }
}
