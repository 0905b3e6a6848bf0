/*
 * Shows a screen offering to add a bank card, built from two independent loads started by
 * queryConfig on the first resume. The presenter fetches guide banners and reports back through
 * the MiPayUnbindContract.View callbacks below. Those callbacks either show the guide banner and
 * add button, or the error layout with a retry button. A QueryConfigRequest fetches config whose
 * bottom banner list fills mBottomBanner. The add button opens BankCardIntroActivity for a result,
 * and a successful result is broadcast as a MiPayBindEvent on EventBus.
 */
package com.miui.tsmclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.tsmclient.R;
import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.eventbus.MiPayBindEvent;
import com.miui.dalmedor.model.ErrorCode;
import tsm.request.QueryConfigRequest;
import com.miui.tsmclient.presenter.MiPayUnbindContract;
import com.miui.tsmclient.presenter.MiPayUnbindPresenter;
import com.miui.dalmedor.ui.introduction.BankCardIntroActivity;
import com.miui.dalmedor.ui.widget.GuideIndicatorBannerView;
import com.miui.dalmedor.ui.widget.ImagePagerAdapter;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;
import com.miui.dalmedor.ui.widget.OnValidClickListener;
import com.miui.dalmedor.ui.widget.ProgressButton;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclient.util.NetworkUtil;
import com.miui.dalmedor.util.UiUtils;
import com.miui.dalmedor.util.WebViewHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import miui.app.ActionBar;

/**
 * Fragment that loads a guide banner through the presenter and a bottom banner through a
 * QueryConfigRequest, and offers a button that starts the bank card intro flow.
 */
public class MiPayUnbindFragment extends BaseMiPayFragment implements MiPayUnbindContract.View {

    /**
     * Request code for the bank card intro flow; onActivityResult posts the bind event only when a
     * result carries this code together with RESULT_OK.
     */
    private static final int REQUEST_CODE_BIND_BANK_CARD = 1;

    private ProgressButton mProgressButton;
    private GuideIndicatorBannerView mGuideBannerView;
    private IndicatorBannerView mBottomBanner;

    private LinearLayout mErrorLayout;
    private Button mRetryButton;
    private TextView mErrorDescTextView;

    /**
     * Cached guide banner entries and image URLs from the presenter; onRequestGuideSuccess refills
     * both in place, and doResume replays the image list on later resumes without a new request.
     */
    private List<ConfigInfo.BannerInfo> mGuideBannerList;
    private List<String> mGuideBannerImgList;
    /**
     * Held so the next queryConfig can cancel the earlier config request before enqueuing a new
     * one.
     */
    private QueryConfigRequest mConfigRequest;
    private MiPayUnbindPresenter mPresenter;

    /**
     * Set on the first doResume so the automatic query runs once per fragment instance; later
     * loads come only from the retry button.
     */
    public boolean mIsInit = false;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
    }

    /**
     * Keeps a typed reference to the presenter for queryConfig while also handing it to the base
     * class as an IPresenter.
     */
    @Override
    protected IPresenter onCreatePresenter() {
        mPresenter = new MiPayUnbindPresenter();
        return mPresenter;
    }

    @Override
    public View doInflateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.mipay_unbind_fragment, viewGroup, false);
    }

    @Override
    public void doResume() {
        super.doResume();
        // The first resume starts the network loads; after that, guide images already received are
        // pushed to the banner again instead of being fetched.
        if (!mIsInit) {
            mIsInit = true;
            queryConfig();
        } else {
            if (mGuideBannerImgList != null && !mGuideBannerImgList.isEmpty()) {
                updateGuideBanner();
            }
        }
    }

    @Override
    protected void initView(View view) {
        mGuideBannerView = (GuideIndicatorBannerView) view.findViewById(R.id.guide_banner_view);
        mGuideBannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
        mGuideBannerView.setIndicatorBarItemDimenAndInterval(R.dimen.banner_indicator_bar_item_dimen, 0);
        mGuideBannerView.setIndicatorBarSelectedDimen(R.dimen.banner_indicator_bar_item_dimen_selected_width,
                R.dimen.banner_indicator_bar_item_dimen_selected_height);
        mErrorLayout = (LinearLayout) view.findViewById(R.id.error_layout);
        mErrorDescTextView = (TextView) view.findViewById(R.id.error_description);
        mRetryButton = (Button) view.findViewById(R.id.button_retry);
        // Retry reruns both loads, including the bottom banner config request.
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                queryConfig();
            }
        });

        mProgressButton = (ProgressButton) view.findViewById(R.id.add_bank);
        mProgressButton.setOnClickListener(new OnValidClickListener() {
            @Override
            protected void onValidClick(View view) {
                // Offline taps only show a toast and never start the intro activity.
                if (!NetworkUtil.isConnected(mContext)) {
                    UiUtils.showToast(getActivity(), getString(R.string.error_network));
                    return;
                }
                Intent intent = new Intent(getActivity(), BankCardIntroActivity.class);
                // Forwards the fragment's arguments so the intro activity receives the same extras
                // this fragment was given.
                intent.putExtras(getArguments());
                // Started from the host activity, so the result arrives at the activity's
                // onActivityResult with this request code.
                getActivity().startActivityForResult(intent, REQUEST_CODE_BIND_BANK_CARD);
            }
        });

        mBottomBanner = (IndicatorBannerView) view.findViewById(R.id.bottom_banner);
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = (ActionBar) getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.bind_bank_mipay_add);
            actionBar.setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.bind_bank_card_header_bg, mContext.getTheme())));
            actionBar.setDisplayShowCustomEnabled(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or a cancelled result is ignored; subscribers on the default
        // EventBus learn of a completed bind through MiPayBindEvent(true).
        if (requestCode == REQUEST_CODE_BIND_BANK_CARD && resultCode == Activity.RESULT_OK) {
            EventBus.getDefault().post(new MiPayBindEvent(true));
        }
    }

    /**
     * The loading dialog shown here is dismissed only by the presenter's guide callbacks; the
     * config request below never touches it, so a failed bottom banner load does not block the
     * screen.
     */
    private void queryConfig() {
        showDialog(R.string.loading);
        // QR bank cards load their guide banners under a separate config key.
        if (mCardInfo.isQrBankCard()) {
            mPresenter.loadMiPayGuideBannerList(null, "MIPAY_GUIDE_BANNER_LIST_FOR_QR");
        } else {
            mPresenter.loadMiPayGuideBannerList(null, "MIPAY_GUIDE_BANNER_LIST");
        }

        // Cancelling first keeps repeated retries from leaving several config requests in flight,
        // each of which could call parseBanner.
        HttpClient.getInstance(mContext).cancel(mConfigRequest);
        mConfigRequest = new QueryConfigRequest(mCardInfo.mCardType, new ResponseListener<ConfigInfo>() {

            @Override
            public void onFailed(int code, String message, ConfigInfo obj) {
                // Failures are only logged, and the bottom banner keeps whatever state it had.
                LogUtils.e(message);
            }

            @Override
            public void onSuccess(ConfigInfo responseEntity) {
                // A response without a config map is dropped before any view is touched.
                if (responseEntity.getConfigMap() == null) {
                    return;
                }
                // Parsing runs only when isFragmentValid() returns true, since parseBanner writes
                // to views.
                if (isFragmentValid()) {

                    MiPayUnbindFragment.this.parseBanner(responseEntity);

                }
            }
        });
        HttpClient.getInstance(mContext).enqueue(mConfigRequest);
    }

    /**
     * Shared by onRequestGuideSuccess and doResume; it makes the banner visible and hands it the
     * cached image list.
     */
    private void updateGuideBanner() {
        mGuideBannerView.setVisibility(View.VISIBLE);
        mGuideBannerView.updateData(mGuideBannerImgList);
    }

    @Override
    public void onRequestGuideSuccess(List<ConfigInfo.BannerInfo> bannerInfoList, List<String> imgs) {
        dismissDialog();

        mGuideBannerView.setVisibility(View.VISIBLE);
        mProgressButton.setVisibility(View.VISIBLE);

        mErrorLayout.setVisibility(View.GONE);
        mRetryButton.setVisibility(View.GONE);

        if (mGuideBannerList == null) {
            mGuideBannerList = new ArrayList<ConfigInfo.BannerInfo>();
        }
        mGuideBannerList.clear();
        mGuideBannerList.addAll(bannerInfoList);

        if (mGuideBannerImgList == null) {
            mGuideBannerImgList = new ArrayList<String>();
        }
        mGuideBannerImgList.clear();
        mGuideBannerImgList.addAll(imgs);

        updateGuideBanner();
    }

    /**
     * This and the two callbacks below share one error state: dialog dismissed, error layout and
     * retry shown, add button and guide banner hidden. They differ only in the message shown.
     */
    @Override
    public void onRequestGuideError(int errorCode, String errorMessage) {
        dismissDialog();

        mErrorDescTextView.setText(ErrorCode.getErrorText(mContext, errorCode, errorMessage));
        mErrorLayout.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.VISIBLE);

        mProgressButton.setVisibility(View.GONE);
        mGuideBannerView.setVisibility(View.GONE);
    }

    @Override
    public void onRequestGuideEmpty() {
        dismissDialog();

        mErrorDescTextView.setText(R.string.mipay_service_unavailable);
        mErrorLayout.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.VISIBLE);

        mProgressButton.setVisibility(View.GONE);
        mGuideBannerView.setVisibility(View.GONE);
    }

    @Override
    public void onNetWorkError() {
        dismissDialog();

        mErrorDescTextView.setText(getString(R.string.no_network_error));
        mErrorLayout.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.VISIBLE);

        mProgressButton.setVisibility(View.GONE);
        mGuideBannerView.setVisibility(View.GONE);
    }

    /**
     * Fills the bottom banner from the CARD_DETAIL_V2_BANNER_LIST entry; an absent or empty list
     * returns early and leaves the bottom banner's visibility untouched.
     */
    private void parseBanner(ConfigInfo configInfo) {
        mBottomBanner.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
        mBottomBanner.setIndicatorBarItemDimenAndInterval(R.dimen.banner_indicator_bar_item_dimen, 0);
        final List<ConfigInfo.BannerInfo> bannerList = configInfo
                .getBannerList("CARD_DETAIL_V2_BANNER_LIST");

        if (bannerList == null || bannerList.isEmpty()) {
            return;
        }

        mBottomBanner.setVisibility(View.VISIBLE);
        // Image URLs are collected in bannerList order, so page index pos maps to
        // bannerList.get(pos); with three entries, tapping page 2 opens the third entry's link.
        final List<String> banners = new ArrayList<String>();
        for (ConfigInfo.BannerInfo info : bannerList) {
            banners.add(info.mBannerImg);
        }

        mBottomBanner.setVisibility(View.VISIBLE);
        mBottomBanner.updateData(new ImagePagerAdapter.ImagePagerClickListener() {
            @Override
            public void onPagerItemClick(int pos) {
                // Indexes outside the image list are ignored rather than passed to bannerList.get.
                if (pos < banners.size()) {
                    ConfigInfo.BannerInfo bannerInfo = bannerList.get(pos);
                    // Opens the tapped banner's link in the hybrid web view under the transit card
                    // title.
                    WebViewHelper.startNextPayHybrid(MiPayUnbindFragment.this, bannerInfo.mBannerLink,
                            mContext.getString(R.string.trans_card_title));
                }
            }
        }, banners);

    }

}
