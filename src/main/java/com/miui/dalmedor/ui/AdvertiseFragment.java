/*
 * Shows a banner carousel on a result screen and looks up an optional follow-up activity page for
 * the card and event type. newInstance packs the card and event type into the arguments and adds
 * the fragment as a child of the given parent fragment. onCreate reads the arguments back, and
 * onViewCreated starts two independent requests. The banner request fills the banner view when it
 * succeeds, and the Rx query runs on the io scheduler and delivers on the main thread to set
 * activityPage. The parent later calls openActivityPage, and onDestroy cancels whatever is still
 * pending.
 */
package com.miui.dalmedor.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ActivityResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.ViewUtil;

import network.RequestManager;
import network.ResultCallback;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

import java.util.List;
import java.util.concurrent.Callable;

import miuix.appcompat.app.Fragment;

import card.api.ActivityService;

import rx.android.schedulers.AndroidSchedulers;

import tsm.request.BannerRequest;
import tsm.request.BannerRequest.BannerItem;
import tsm.request.BannerRequest.BannerResponse;

import rx.schedulers.Schedulers;

import tracking.OneTrackHelper;

public class AdvertiseFragment extends ProgressFragment {
    private Context appContext;
    private IndicatorBannerView bannerView;
    /**
     * Holds the latest banner request so it can be cancelled before a new one is enqueued and
     * again in onDestroy.
     */
    private BannerRequest bannerManager;

    private CardInfo cardInfo;
    private String eventType;
    /**
     * Set only by the activity query and cleared after openActivityPage navigates; null or empty
     * means there is nothing to open.
     */
    private String activityPage;

    /**
     * Subscription of the latest activity query, unsubscribed before a new query and in onDestroy.
     */
    private Subscription activityQuery;

    public static AdvertiseFragment newInstance(Fragment parentActivity,
                                                int contentId,
                                                CardInfo cardInfo,
                                                String eventType) {
        Bundle args = new Bundle();
        args.putParcelable("card_info", cardInfo);
        args.putString("eventType", eventType);

        AdvertiseFragment fragment = new AdvertiseFragment();
        fragment.setArguments(args);

        // add this framgent
        parentActivity.getChildFragmentManager()
                .beginTransaction()
                .add(contentId, fragment)
                .commit();

        return fragment;
    }

    private void showBanners(List<BannerItem> items) {
        // With no items the banner view keeps the visibility it already has and gets no click
        // listener.
        if (CollectionUtils.isListEmpty(items)) {
            return;
        }

        bannerView.setVisibility(View.VISIBLE);
        // The listener captures the same list that is shown, so the clicked position always
        // indexes the displayed item.
        bannerView.setDataWithClickListener(position -> onBannerClick(items, position), items);
    }

    private void onBannerClick(List<BannerItem> items, int position) {
        BannerItem item = items.get(position);
        if (item != null) {
            item.openLink(this, getString(R.string.app_name));
        }
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        // Only "BUS_RECHARGE" gives screen name rechargeFinish; any other event type, null
        // included, is tracked as mipayIssueFinish.
        boolean isTransRecharge = TextUtils.equals(eventType, "BUS_RECHARGE");
        eventParams.putParam("tsm_screenName", isTransRecharge
                ? "rechargeFinish" : "mipayIssueFinish")
                .putParam("tsm_clickId", "banner")
                .putParam("tsm_bannerId", (item != null) ? item.getBannerId() : 0);
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    private void queryActivityInfo() {
        Bundle args = getArguments();
        // Without arguments no query runs and activityPage stays null, so openActivityPage keeps
        // returning false.
        if (args == null) {
            LogUtil.error("query activity info failed, arguments is null");
            return;
        }

        // fromCallable defers the service call until subscription, so it runs on the io thread
        // chosen below rather than here.
        Observable<ActivityResponseInfo> ob = Observable.fromCallable(new Callable<ActivityResponseInfo>() {
            @Override
            public ActivityResponseInfo call() throws Exception {
                return new ActivityService().queryActivityInfoByEventType(
                        appContext
                        , (CardInfo) args.getParcelable("card_info")
                        , args.getString("eventType"));
            }
        });

        // Dropping the earlier subscription ensures that only the newest query can set
        // activityPage.
        if (activityQuery != null) {
            activityQuery.unsubscribe();
        }
        activityQuery = ob
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ActivityResponseInfo>() {

                    @Override
                    public void onCompleted() {
                        LogUtil.info("query activity info complete");
                    }

                    @Override
                    public void onNext(ActivityResponseInfo resp) {
                        LogUtil.debug("query activity info finish, result is " + resp);
                        // Results that arrive after ViewUtil reports the host is no longer alive
                        // are dropped.
                        if (!ViewUtil.isActivityAlive(AdvertiseFragment.this)) {
                            return;
                        }

                        if (resp == null) {
                            return;
                        }

                        // The value may be null or empty, which openActivityPage treats as nothing
                        // to open.
                        activityPage = resp.getActivityPage();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures are only logged, and activityPage keeps its previous value.
                        LogUtil.error("query activity info error", e);
                    }
                });
    }

    private void loadBanner() {
        if (bannerManager != null) {
            RequestManager.getInstance(appContext).cancel(bannerManager);
        }

        // The banner key follows the same event-type test as the click tracking, so recharge
        // results get the recharge banner and all other events get the bank-card banner.
        String bannerName = TextUtils.equals(eventType, "BUS_RECHARGE")
                ? "ISSUED_TRANS_RECHARGE_FINISH_BANNER_KEY"
                : "BIND_BANK_CARD_FINISHED_BANNER_KEY";
        bannerManager = new BannerRequest(appContext,
                bannerName,
                cardInfo,
                new ResultCallback<BannerResponse>() {
                    @Override
                    public void onFailed(int requestCode, String message, BannerResponse baseData) {
                        LogUtil.error(message);
                    }

                    @Override
                    public void onSuccess(BannerResponse response) {

                        if (!ViewUtil.isActivityAlive(AdvertiseFragment.this)) {
                            return;
                        }

                        // showBanners ignores an empty or missing list, so a successful response
                        // with no banners leaves the view unchanged.
                        showBanners(response.getData());
                    }
                });
        RequestManager.getInstance(appContext).enqueue(bannerManager);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bannerView must be assigned before loadBanner, because the success callback calls
        // showBanners, which uses it.
        bannerView = view.findViewById(R.id.bannerView);
        bannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
        bannerView.scrollIndicator(R.dimen.banner_indicator_bar_item_dimen, 0);
        loadBanner();
        queryActivityInfo();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.result_advertise_fragment, container, false);
    }

    public boolean openActivityPage(Fragment parent) {
        // Returns false when the parent is not alive or no page is known yet, for example while
        // the query is pending, after it failed, or after the page was already opened. This lets
        // the caller fall back to its own handling.
        if (!ViewUtil.isActivityAlive(parent) || TextUtils.isEmpty(activityPage)) {
            return false;
        }
        NextPayNavigator.openHybrid(parent, activityPage, parent.getString(R.string.app_name));
        // 只跳转一次
        activityPage = null;
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setThemeStyle(R.style.DalmeDor_Theme_NoTitle);

        // The application context, set here before onViewCreated runs, is what the banner request
        // and the activity service receive.
        appContext = getContext().getApplicationContext();

        Bundle args = getArguments();
        if (args != null) {
            // queryActivityInfo reads the arguments again itself, while loadBanner and the click
            // tracking use these copies.
            eventType = args.getString("eventType");
            cardInfo = args.getParcelable("card_info");
        }
    }

    @Override
    public void onDestroy() {
        // Both pending operations are cancelled before super.onDestroy so that late callbacks do
        // not run against a destroyed fragment.
        if (bannerManager != null) {
            RequestManager.getInstance(appContext).cancel(bannerManager);
        }

        if (activityQuery != null) {
            activityQuery.unsubscribe();
        }

        super.onDestroy();
    }
}
