/*
 * Runs a transit card recharge screen with a grid of fee options, an optional banner loaded from
 * remote config, a status notice and an optional auto-recharge entry, and carries the chosen fee
 * through coupon selection to payment. initView wires the views, hides the content and calls the
 * inherited queryCardProduct. showContentView then shows the content, fills the fee grid and
 * starts the config query and the deduct-service query. A fee click either opens CustomFeeActivity
 * or calls queryCoupons; onCouponsUpdated then shows CouponActivity when coupons exist or goes
 * straight to onCouponSelected, which runs onRechargeClicked. Shared state such as mCardInfo,
 * mFeeInfo, mAmountValue and mCouponInfoList is inherited, and analytics events are recorded at
 * each step.
 */
package com.miui.tsmclient.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miui.tsmclient.R;
import com.miui.dalmedor.analytics.AnalyticManager;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.CustomFeeInfo;
import com.miui.dalmedor.entity.DeductInfo;
import com.miui.dalmedor.entity.MoreInfoWrapper;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.tsmclient.model.DeductModel;
import tsm.request.QueryConfigRequest;
import com.miui.dalmedor.ui.widget.FocusedTextView;
import com.miui.dalmedor.ui.widget.ImagePagerAdapter;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;
import com.miui.dalmedor.ui.widget.ScrollEmbeddedGridView;
import com.miui.dalmedor.ui.AutoRechargeSettingActivity;
import com.miui.dalmedor.ui.BaseRechargeFragment;
import com.miui.dalmedor.ui.CouponActivity;
import com.miui.dalmedor.ui.RechargeAdapter;
import com.miui.dalmedor.ui.CustomFeeActivity;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.PrefUtils;
import com.miui.dalmedor.util.UiUtils;
import com.miui.dalmedor.util.WebViewHelper;
import com.miui.tsmclientsdk.MiTsmCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ImagePagerClickListener because parseBanner passes this fragment to the banner view,
 * so banner page clicks arrive in onPagerItemClick.
 */
public class RechargeFragment<T extends PayableCardInfo> extends BaseRechargeFragment<T> implements ImagePagerAdapter.ImagePagerClickListener {
    /**
     * Public intent key under which mDeductInfo is handed to AutoRechargeSettingActivity.
     */
    public static final String EXTRA_DEDUCT_INFO = "deduct_info";

    private ScrollView mScrollContentView;

    private IndicatorBannerView mBannerView;
    /**
     * Set only by parseBanner when the config holds a non-empty list; onPagerItemClick uses it to
     * map a page index to its link.
     */
    private List<ConfigInfo.BannerInfo> mBannerList;
    private TextView mTvInfo;
    private ScrollEmbeddedGridView mChooseGridView;
    private RechargeAdapter mChooseAdapter;
    private View mMoreLayout;
    private ScrollEmbeddedGridView mMoreGridView;
    private RechargeMoreAdapter mMoreAdapter;

    /**
     * Kept so that a newer queryConfig call and onDestroy can cancel the request still pending.
     */
    private QueryConfigRequest mConfigRequest;
    private ConfigInfo mConfigInfo;

    /**
     * Null until the deduct-service query succeeds, and reset to null when it fails; the
     * auto-recharge item click does nothing while it is null.
     */
    private DeductInfo mDeductInfo;

    private FocusedTextView mFocusedTextView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        // mCardInfo may still be null when the view is created, so the literal "null" is recorded
        // as the card name in that case.
        builder.put("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                .put("tsm_screenName", "rechargeCard")
                .put("tsm_recharge_source", mIntentFrom);
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nextpay_card_recharge_fragment, container, false);
    }

    @Override
    protected void initView(View contentView) {
        mScrollContentView = (ScrollView) contentView.findViewById(R.id.nextpay_card_recharge_sv);
        // The scroll view and the content are hidden here and made visible only in
        // showContentView, so the layout stays hidden while the card product query runs.
        mScrollContentView.setVisibility(View.GONE);

        mContentView = contentView.findViewById(R.id.card_recharge_rl_content);
        mLayoutError = contentView.findViewById(R.id.card_recharge_ll_error);

        mBannerView = (IndicatorBannerView) contentView.findViewById(R.id.card_recharge_banner);
        mBannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
        mBannerView.scrollIndicator(R.dimen.banner_indicator_bar_item_dimen, 0);

        mTvInfo = (TextView) contentView.findViewById(R.id.card_recharge_tv_recharge_info);
        mTvInfo.setText(R.string.card_recharge_recharge_info);
        mBtnPay = (Button) contentView.findViewById(R.id.card_recharge_btn_pay);

        mChooseGridView = (ScrollEmbeddedGridView) contentView.findViewById(R.id.card_recharge_grid_choose_money);
        mChooseGridView.setOnItemClickListener(mOnRechargeChooseItemClickListener);
        mChooseAdapter = new RechargeAdapter(mContext);
        mChooseGridView.setAdapter(mChooseAdapter);

        mMoreLayout = contentView.findViewById(R.id.card_recharge_rl_content_more);
        mMoreGridView = (ScrollEmbeddedGridView) contentView.findViewById(R.id.card_recharge_grid_more);
        mMoreGridView.setOnItemClickListener(mOnRechargeMoreItemClickListener);
        mMoreAdapter = new RechargeMoreAdapter(mContext);
        mMoreGridView.setAdapter(mMoreAdapter);

        mFocusedTextView = (FocusedTextView) contentView.findViewById(R.id.recharge_notice_tv);

        mContentView.setVisibility(View.GONE);

        // Inherited query; the fee grid and the other queries are filled in from showContentView,
        // not here.
        queryCardProduct();
    }

    private AdapterView.OnItemClickListener mOnRechargeChooseItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Availability is checked before anything else, so on an unavailable card a tap only
            // shows a toast and changes no fee state.
            if (!mCardInfo.isRechargeServiceAvailable()) {
                UiUtils.showToast(mContext, R.string.card_recharge_unavailable);
                return;
            }
            // A position at or past the adapter count is ignored rather than read.
            if (mChooseAdapter == null || mChooseAdapter.getCount() <= position) {
                return;
            }
            mFeeInfo = mChooseAdapter.getItem(position);
            // mAmountValue changes only for a valid fee, e.g. a rechargeFee of 5000 gives 50;
            // otherwise it keeps the earlier value.
            if (mFeeInfo.isValidRechargeFee()) {
                mAmountValue = mFeeInfo.getRechargeFee() / 100;
            }

            Map<String, String> eventParamsMap = new HashMap<>();
            eventParamsMap.put("card_type", mCardInfo.mCardType);
            AnalyticManager.getInstance().recordEvent("transit", "recharge_pay_now_card_type", eventParamsMap);

            // A custom fee goes to CustomFeeActivity under request code 6 instead of querying
            // coupons; for that case the coupon query is started from updateCustomFeeItemView. The
            // cast relies on isCustomFee being true only for CustomFeeInfo items.
            if (mFeeInfo.isCustomFee()) {
                CustomFeeInfo customFeeInfo = (CustomFeeInfo) mFeeInfo;
                Intent intent = new Intent(mContext, CustomFeeActivity.class);
                intent.putExtra("custom_fee_info", customFeeInfo);
                startActivityForResult(intent, 6);
                SensorsAnalyticManager.SensorsParamsBuilder paramsBuilder = new SensorsAnalyticManager.SensorsParamsBuilder();
                paramsBuilder.put("tsm_clickId", "recharge")
                        .put("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                        .put("tsm_screenName", "rechargeCard");
                SensorsAnalyticManager.recordEvent("tsm_pageClick", paramsBuilder);
            } else {
                queryCoupons();
            }
        }
    };

    private AdapterView.OnItemClickListener mOnRechargeMoreItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only auto-recharge items react to a click; any other item, or a null one, is
            // ignored.
            MoreInfoWrapper infoWrapper = mMoreAdapter.getItem(position);
            if (infoWrapper == null || !infoWrapper.isAutoRecharge()) {
                return;
            }

            // The settings screen receives mDeductInfo, so the click is dropped, with a log line,
            // until the deduct query has succeeded.
            if (mDeductInfo == null) {
                LogUtils.e("RechargeMoreItemClickListener called! deductInfo:" + mDeductInfo);
                return;
            }

            Intent intent = new Intent(mContext, AutoRechargeSettingActivity.class);
            intent.putExtra("card_info", mCardInfo);
            intent.putExtra(EXTRA_DEDUCT_INFO, mDeductInfo);
            // Request code 4 identifies the auto-recharge settings result, apart from 6 for the
            // custom fee and 7 for coupons.
            startActivityForResult(intent, 4);
            SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
            builder.put("tsm_clickId", "autoRecharge")
                    .put("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                    .put("tsm_screenName", "rechargeCard");
            SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
        }
    };

    @Override
    protected void updateCustomFeeItemView() {
        // Runs after a custom amount is set; an invalid fee stops here without a coupon query,
        // otherwise the fee is restored, mAmountValue is recomputed as the fee divided by 100 and
        // the same coupon path as a fixed fee follows.
        if (!mFeeInfo.isValidRechargeFee()) {
            return;
        }
        mFeeInfo.restoreIssueFee();
        mAmountValue = mFeeInfo.getRechargeFee() / 100;
        queryCoupons();
    }

    @Override
    protected void showContentView() {
        ActionBar actionBar = getActivity().getActionBar();
        // The title is replaced only when an action bar exists and the card has a non-empty name;
        // otherwise the existing title stays.
        if (actionBar != null && mCardInfo != null && !TextUtils.isEmpty(mCardInfo.mCardName)) {
            actionBar.setTitle(mCardInfo.mCardName);
        }
        mScrollContentView.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.VISIBLE);
        mLayoutError.setVisibility(View.GONE);

        updateNoticeView();

        // The grid takes the card's active fee list each time content is shown, and the config and
        // deduct queries then run side by side, each updating its own part of the screen.
        mChooseAdapter.updateData(mCardInfo.getActiveFeeInfoList());
        queryConfig();
        queryDeductService();
    }

    private void updateNoticeView() {
        // TextUtils.isEmpty treats null and "" alike, so the notice is hidden whenever the card
        // has no status description.
        String noticeText = mCardInfo.getRechargeStatusDesc();
        if (TextUtils.isEmpty(noticeText)) {
            mFocusedTextView.setVisibility(View.GONE);
        } else {
            mFocusedTextView.setVisibility(View.VISIBLE);
            mFocusedTextView.setText(noticeText);
        }
    }

    @Override
    protected void resetViewToNormalStatus() {
        dismissDialog();
    }

    @Override
    protected void processRechargeInvalidValue(String msg) {
        super.processRechargeInvalidValue(msg);
        // After the inherited handling the message is also shown as a toast.
        UiUtils.showToast(mContext, msg);
    }

    private void onRechargeClicked() {
        // Guard against reaching payment with an invalid fee; it only logs and stops.
        if (!mFeeInfo.isValidRechargeFee()) {
            LogUtils.e("fee's rechargeFee isn't valid. rechargeFee:" + mFeeInfo.getRechargeFee());
            return;
        }
        // For example a balance of 16000 with a fee of 5000, or a balance of 3000 with a fee of
        // 10000, shows the tips the first time; once the preference is set, the same input goes
        // straight to clickRechargeBtn.
        if ((mCardInfo.mCardBalance >= 15000 || mFeeInfo.getRechargeFee() >= 10000) &&
                !PrefUtils.getBoolean(getActivity(), "key_popup_recharge_tips_already", false)) {
            // Show the tips once for a high balance or a large recharge amount
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.card_recharge_tips_title)
                    .setMessage(R.string.card_recharge_tips)
                    .setPositiveButton(R.string.card_recharge_tips_confirm, null)
                    .create().show();
            // The flag is stored right after the dialog is shown, so the tips appear once per
            // stored preferences; on that click clickRechargeBtn is not called and the dialog
            // button only closes it, so the user starts the recharge again.
            PrefUtils.putBoolean(getActivity(), "key_popup_recharge_tips_already", true);
        } else {
            clickRechargeBtn();
        }
    }

    @Override
    public void onPagerItemClick(int position) {
        // Positions outside the loaded list are ignored; the click id counts from one, so position
        // 0 records "banner1".
        if (mBannerList != null && position < mBannerList.size()) {
            WebViewHelper.startNextPayHybrid(this, mBannerList.get(position).mBannerLink,
                    getString(R.string.trans_card_title));
            SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
            builder.put("tsm_clickId", "banner" + (position + 1))
                    .put("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                    .put("tsm_screenName", "rechargeCard");
            SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
        }
    }

    private void queryConfig() {
        // Cancelling the earlier request keeps only the latest config request in flight.
        if (mConfigRequest != null) {
            HttpClient.getInstance(mContext).cancel(mConfigRequest);
        }

        mConfigRequest = new QueryConfigRequest(mCardInfo.mCardType, new ResponseListener<ConfigInfo>() {
            @Override
            public void onSuccess(ConfigInfo configInfo) {
                // A response arriving after the fragment is no longer valid is dropped before any
                // view is touched.
                if (!isFragmentValid()) return;

                mConfigInfo = configInfo;
                // mConfigInfo is replaced even when it is null or has no map; in that case the
                // banner is left as it was.
                if (mConfigInfo == null || mConfigInfo.getConfigMap() == null) {
                    return;
                }

                parseBanner();
            }

            @Override
            public void onFailed(int errorCode, String errorDesc, ConfigInfo configInfo) {
                LogUtils.e("QueryConfigRequest onFail called! errorCode:" + errorCode + ", errorMsg:" + errorDesc);
            }
        });
        // The requested key is the same one parseBanner reads the banner list with.
        mConfigRequest.addParam("key", "CARD_RECHARGE_BANNER_LIST");

        HttpClient.getInstance(mContext).enqueue(mConfigRequest);
    }

    private void parseBanner() {
        List<ConfigInfo.BannerInfo> bannerList = mConfigInfo.getBannerList("CARD_RECHARGE_BANNER_LIST");
        // An empty list returns early, leaving mBannerList and the banner view as they were.
        if (bannerList.isEmpty()) {
            return;
        }

        // The stored list and the image list keep the same order, so a page index in
        // onPagerItemClick points at the matching banner link.
        mBannerList = bannerList;
        List<String> imgList = new ArrayList<>();
        for (ConfigInfo.BannerInfo info : bannerList) {
            imgList.add(info.mBannerImg);
        }

        mBannerView.setVisibility(View.VISIBLE);
        mBannerView.updateData(this, imgList);
    }

    @Override
    protected void onCouponsUpdated() {
        super.onCouponsUpdated();
        // With coupons the user picks one in CouponActivity under request code 7; with a null or
        // empty list coupon selection is skipped and payment starts directly.
        if (mCouponInfoList != null && !mCouponInfoList.isEmpty()) {
            Intent intent = new Intent(mContext, CouponActivity.class);
            intent.putParcelableArrayListExtra("coupon_list", (ArrayList) mCouponInfoList);
            startActivityForResult(intent, 7);
        } else {
            onCouponSelected();
        }
    }

    @Override
    protected void onCouponSelected() {
        super.onCouponSelected();
        // Payment starts only after the inherited coupon bookkeeping has run.
        onRechargeClicked();
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                .put("tsm_screenName", "transitCounter");
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);
    }

    @Override
    public void onDestroy() {
        // Stops the pending config request so its listener is not run once the fragment is gone.
        if (mConfigRequest != null) {
            HttpClient.getInstance(mContext).cancel(mConfigRequest);
        }
        super.onDestroy();
    }

    @Override
    protected void queryDeductService() {
        // The loading dialog cannot be cancelled, and each callback dismisses it only while the
        // fragment is still valid.
        showDialog(R.string.loading);
        mProgressDialog.setCancelable(false);
        DeductModel.create(mContext).queryDeductServiceByAsync(mCardInfo, new MiTsmCallback() {
            @Override
            public void onSuccess(int requestCode, Object... results) {
                if (!isFragmentValid()) return;
                dismissDialog();
                // The first callback result is taken to be the card's DeductInfo.
                mDeductInfo = (DeductInfo) results[0];

                if (mDeductInfo.isServiceAvailable()) {
                    mMoreLayout.setVisibility(View.VISIBLE);
                    List<MoreInfoWrapper> infoList = new ArrayList<>();
                    // The "new" icon is shown only while auto recharge is not yet open; once open,
                    // the description names the bank short name and card tail number instead of
                    // the generic text.
                    Drawable image = mDeductInfo.isAutoRechargeServiceOpen() ? null : getResources().getDrawable(R.drawable.icon_new);
                    String tvTitle = getString(R.string.auto_recharge);
                    String tvDesc = mDeductInfo.isAutoRechargeServiceOpen()
                            ? getString(R.string.auto_recharge_bank, mDeductInfo.getBankShortName(), mDeductInfo.getCardTailNum())
                            : getString(R.string.auto_recharge_sub_desc);
                    // A single auto-recharge item replaces whatever the adapter held before.
                    infoList.add(new MoreInfoWrapper(image, tvTitle, tvDesc, 1));
                    mMoreAdapter.updateData(infoList);
                } else {
                    mMoreLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFail(int requestCode, String errorDesc, Object... results) {
                if (!isFragmentValid()) return;
                dismissDialog();
                mMoreLayout.setVisibility(View.GONE);
                // Clearing mDeductInfo makes the auto-recharge click listener ignore taps until a
                // later query succeeds.
                mDeductInfo = null;
            }
        });
    }
}
