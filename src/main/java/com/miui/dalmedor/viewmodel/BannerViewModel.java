/*
 * Loads the banner items for a card and app id and publishes each outcome to one LiveData as a
 * BannerEntity. Repeat requests are served from an in-memory cache with two levels. Both public
 * load methods share one path. A cache hit posts at once on the calling thread. A miss runs
 * requestBanner on an IO thread and posts from the main thread. The latest request object is kept
 * so that onCleared can cancel it along with every subscription added here.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.miui.tsmclient.entity.BannerEntity;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ui.BundleCallback;
import com.miui.dalmedor.util.ViewPreloader;

import callback.LoggingObserver;

import network.RequestManager;

import rx.Observable;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import rx.subscriptions.CompositeSubscription;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tsm.request.BannerRequest;

public class BannerViewModel extends AndroidViewModel {

    /**
     * Keyed by app id, then by CardInfo equality. It fills only from successful responses and
     * lives as long as this ViewModel.
     */
    private final Map<String, Map<CardInfo, List<BannerRequest.BannerItem>>> bannerCache = new HashMap<>();
    private final ControlledLiveData<BannerEntity> bannerLiveData = new ControlledLiveData<>();
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Holds the most recent network request only, for cancellation in onCleared.
     */
    private BannerRequest bannerRequest;

    public BannerViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected void onCleared() {
        if (bannerRequest != null) {
            RequestManager.getInstance(getApplication()).cancel(bannerRequest);
            bannerRequest = null;
        }
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
        super.onCleared();
    }

    public LiveData<BannerEntity> getBannerLiveData() {
        return bannerLiveData;
    }

    public void loadBanner(CardInfo cardInfo, String aid) {
        loadBannerWithCallback(cardInfo, aid, null);
    }

    /**
     * 拉取卡片banner数据，自动添加到预加载缓存中
     */
    public void loadBannerWithCallback(CardInfo cardInfo, String aid, BundleCallback callback) {
        // A card counts as cached even when its stored list is null, because the hit test uses
        // containsKey rather than the value.
        Map<CardInfo, List<BannerRequest.BannerItem>> map = bannerCache.get(aid);
        if (map != null && map.containsKey(cardInfo)) {
            List<BannerRequest.BannerItem> list = map.get(cardInfo);
            bannerLiveData.setValue(new BannerEntity(aid, list));
            // A hit returns without calling the callback, so preload bundles are built only when a
            // network fetch happens.
            return;
        }
        // Each miss adds a new subscription to the composite, and none is removed until onCleared.
        subscriptions.add(
                Observable.fromCallable(() -> requestBanner(aid, cardInfo, callback))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new LoggingObserver<BannerRequest.BannerResponse>() {
                            @Override
                            public void onNext(BannerRequest.BannerResponse bannerResponse) {
                                if (bannerResponse != null && bannerResponse.isSuccess()) {
                                    List<BannerRequest.BannerItem> items = bannerResponse.getData();
                                    bannerCache.computeIfAbsent(aid, key -> new HashMap<>()).put(cardInfo, items);
                                    bannerLiveData.setValue(new BannerEntity(aid, items));
                                } else {
                                    // Null or unsuccessful responses post null items and are not
                                    // cached, so the next call for the same card fetches again.
                                    bannerLiveData.setValue(new BannerEntity(aid, null));
                                }
                            }
                        })
        );
    }

    private BannerRequest.BannerResponse requestBanner(String appId, CardInfo cardInfo, BundleCallback callback) throws Exception {
        // Written on the IO thread; each new fetch replaces the previous request stored for
        // cancellation.
        bannerRequest = new BannerRequest(getApplication(), appId, cardInfo, null);
        BannerRequest.BannerResponse response = RequestManager.getInstance(getApplication()).execute(bannerRequest).getResult();
        // Runs on the IO thread before the response reaches onNext, and it fires for any non-null
        // response, including an unsuccessful one.
        if (response != null && callback != null) {
            callback.accept(ViewPreloader.createBundle(response.getData()));
        }
        return response;
    }
}
