package com.miui.dalmedor.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.cardcache.CacheLoaderFragment;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;

import java.util.List;

/**
 * Base of the screens about one card: the card comes in the "card_info" argument, and the list
 * of the user's cards is kept beside it once loaded.
 */
public class BaseCardFragment<T extends CardInfo> extends ProgressFragment {
    protected T mCardInfo;
    protected List<CardInfo> mCardList;

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("card_info")) {
            mCardInfo = (T) args.getParcelable("card_info");
        }
    }

    /**
     * Builds the card cache, when it is not built yet, in the cache loader screen laid over this
     * one (tag "TAG_CACHE", which the host checks on back); once it is built, onReload runs.
     */
    public CardInfoManager.CacheLauncher getCacheLauncher() {
        return () -> {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing()
                        && activity.getSupportFragmentManager().findFragmentByTag("TAG_CACHE") == null) {
                    CacheLoaderFragment loader = new CacheLoaderFragment();
                    loader.setListener(this::onReload);
                    activity.getSupportFragmentManager().beginTransaction()
                            .add(android.R.id.content, loader, "TAG_CACHE")
                            .addToBackStack("TAG_CACHE")
                            .commitAllowingStateLoss();
                }
            });
        };
    }

    /** Runs when the cache loader this screen opened has built the card cache. */
    protected void onReload() {
    }
}
