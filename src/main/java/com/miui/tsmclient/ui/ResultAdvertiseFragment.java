/*
 * Shows an optional promotional banner inside a result screen and keeps a promotion page link for
 * the host to open later. A host calls loadingBannerFragment to put it into one of its child
 * containers, with card info and an event type as arguments. onViewCreated then queries promotion
 * info for that event on a new thread and receives the result on the main thread. A result fills
 * mActivityPage and mBannerList; updateBanner turns the list into banner images, and
 * autoJumpActivityHtml opens the page once. One subscription is kept, replaced on each query and
 * unsubscribed in onDestroy.
 */
package com.miui.tsmclient.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.ActivityResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.net.TSMActivityManager;
import com.miui.dalmedor.ui.widget.ImagePagerAdapter;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.UiUtils;
import com.miui.dalmedor.util.WebViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import miui.app.Fragment;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ResultAdvertiseFragment extends Fragment {
    /**
     * Values for the eventType argument of loadingBannerFragment, passed unchanged to the
     * promotion query.
     */
    public static final String EVENT_TYPE_BANK_ISSUE = "BANK_ISSUE";
    public static final String EVENT_TYPE_BUS_ISSUE = "BUS_ISSUE";
    public static final String EVENT_TYPE_BUS_RECHARGE = "BUS_RECHARGE";

    private static final String EXTRA_CARD_INFO = "card_info";
    private static final String EXTRA_EVENT_TYPE = "eventType";

    private Context mContext;
    /**
     * Filled from each query result and set back to null once autoJumpActivityHtml has opened it.
     */
    private String mActivityPage;
    private List<ActivityResponseInfo.BannerInfo> mBannerList;
    private Subscription mSubscription;
    private IndicatorBannerView mBannerView;

    /**
     * The fragment goes into the host's child fragment manager and replaces whatever sits in
     * container id; commit is asynchronous, so the returned instance may not have its view yet.
     */
    public static ResultAdvertiseFragment loadingBannerFragment(Fragment fragment, int id, CardInfo cardInfo, String eventType) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_CARD_INFO, cardInfo);
        args.putString(EXTRA_EVENT_TYPE, eventType);
        ResultAdvertiseFragment bannerFragment = new ResultAdvertiseFragment();
        bannerFragment.setArguments(args);
        fragment.getChildFragmentManager().beginTransaction().replace(id, bannerFragment).commit();
        return bannerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(R.style.Theme_Light_NoTitle);
        // The application context is kept because the query callable uses it on a background
        // thread.
        mContext = getContext().getApplicationContext();
    }

    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.result_advertise_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBannerView = (IndicatorBannerView) view.findViewById(R.id.bannerView);
        mBannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
        mBannerView.setIndicatorBarItemDimenAndInterval(R.dimen.banner_indicator_bar_item_dimen, 0);
        queryActivityInfoByEventType();
    }

    @Override
    public void onDestroy() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    public boolean autoJumpActivityHtml(Fragment fragment) {
        // Returns false when the host fragment is not valid or no page has been loaded, or the
        // loaded page has already been opened.
        if (!UiUtils.isFragmentValid(fragment) || TextUtils.isEmpty(mActivityPage)) {
            return false;
        }

        WebViewHelper.startNextPayHybrid(fragment, mActivityPage, fragment.getString(R.string.app_name));
        // Cleared so that each loaded page opens at most once; later calls return false until a
        // new result arrives.
        mActivityPage = null;
        return true;
    }

    private void queryActivityInfoByEventType() {
        final Bundle extras = getArguments();
        // Without arguments there is no card or event type to query with, so no query runs and the
        // banner is left as laid out.
        if (extras == null) {
            LogUtils.e("query activity info failed, arguments is null");
            return;
        }
        Observable<ActivityResponseInfo> observable = Observable.fromCallable(new Callable<ActivityResponseInfo>() {
            @Override
            public ActivityResponseInfo call() throws Exception {
                return new TSMActivityManager().queryActivityInfoByEventType(mContext,
                        (CardInfo) extras.getParcelable(EXTRA_CARD_INFO),
                        extras.getString(EXTRA_EVENT_TYPE));
            }
        });
        // Unsubscribing the earlier query means only the latest result can reach onNext.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        // The blocking query runs on a fresh thread, and its result is observed on the main
        // thread, where views may be updated.
        mSubscription = observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ActivityResponseInfo>() {
                    @Override
                    public void onCompleted() {
                        LogUtils.v("query activity info complete");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e("query activity info error", e);
                    }

                    @Override
                    public void onNext(ActivityResponseInfo activityResponseInfo) {
                        LogUtils.d("query activity info finish, result is " + activityResponseInfo);
                        // A result for an invalid fragment, or a null result, is ignored and
                        // leaves the page and banner state unchanged.
                        if (!UiUtils.isFragmentValid(ResultAdvertiseFragment.this) || activityResponseInfo == null) {
                            return;
                        }
                        mActivityPage = activityResponseInfo.getActivityPage();
                        mBannerList = activityResponseInfo.getBannerList();
                        updateBanner();
                    }
                });
    }

    private void updateBanner() {
        // A null list leaves the banner view as it was.
        if (mBannerList == null) {
            return;
        }
        ArrayList<String> urls = new ArrayList<>();
        for (ActivityResponseInfo.BannerInfo info : mBannerList) {
            urls.add(info.getBannerImg());
        }
        mBannerView.setVisibility(View.VISIBLE);
        mBannerView.updateData(new ImagePagerAdapter.ImagePagerClickListener() {
            @Override
            public void onPagerItemClick(int position) {
                // urls were built from mBannerList in order, so the clicked position selects the
                // matching banner link.
                WebViewHelper.startNextPayHybrid(ResultAdvertiseFragment.this,
                        mBannerList.get(position).getBannerLink(),
                        getString(R.string.app_name));
            }
        }, urls);
    }
}
