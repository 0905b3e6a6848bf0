/*
 * Drives the recharge screen from card load to payment. initViews builds a hidden layout and asks
 * for the card product. showContentView then reveals it, fills the fee grid, loads banners and the
 * bulletin, and queries the deduct (auto-recharge) status. BannerViewModel and
 * CardRechargeViewModel feed results back through LiveData, and the observers switch the notice,
 * banner and auto-recharge views. A chosen fee passes through selectFee, RechargeTipCallback and
 * onFeeSelected, then leads either to custom-fee entry or to a coupon query. onCouponsUpdated
 * opens the coupon picker or calls onCouponSelected, which validates the fee and presses pay. The
 * selected grid index survives recreation through a saved-state key.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.BannerEntity;
import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.DeductInfo;
import com.miui.dalmedor.entity.FeeInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.ui.widget.BannerPagerAdapter;
import com.miui.dalmedor.ui.widget.FocusedTextView;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.ImageUrlUtil;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.viewmodel.BannerViewModel;
import com.miui.dalmedor.viewmodel.CardRechargeViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import gartaza.GartazaHelper;

import miuix.appcompat.app.AlertDialog;
import miuix.core.widget.NestedScrollView;

import tracking.AnalyticsTracker;
import tracking.OneTrackHelper;

import tsm.request.BannerRequest;

/**
 * Recharge page for a payable card. It offers a fee grid, banners, a bulletin and the
 * auto-recharge entry. A fee tap goes through the gartaza check, then an optional one-time tip
 * dialog, then either custom-fee input or the recharge itself.
 */
public class CardRechargeFragment<T extends PayableCardInfo> extends BaseRechargeFragment<T> implements BannerPagerAdapter.OnBannerClickListener {
    private NestedScrollView scrollView;
    private TextView rechargeInfoText;
    private RecyclerView feeRecyclerView;
    private RechargeFeeAdapter feeAdapter;
    private IndicatorBannerView bannerView;
    private BannerViewModel bannerViewModel;
    private List<BannerRequest.BannerItem> bannerItems;
    /**
     * Runs the pre-recharge check and consumes every activity result forwarded by
     * handleActivityResult.
     */
    private GartazaHelper gartazaHelper;

    private CardRechargeViewModel cardRechargeViewModel;
    /**
     * Grid position stored when the tip dialog opens. The dialog's confirm button reads it back,
     * so the latest showRechargeTip call decides which fee is applied.
     */
    private int tipFeePosition;
    /**
     * Built once and reused. Later taps only update tipFeePosition and show it again if hidden.
     * onDestroy dismisses and clears it.
     */
    private AlertDialog rechargeTipDialog;
    private FocusedTextView noticeText;
    /**
     * Last non-null deduct result. It is null until the first one arrives, and
     * openAutoRechargeDetail checks for that before opening anything.
     */
    private DeductInfo deductInfo;
    private ImageView backgroundView;
    private View bgFrameLayout;
    private View openAutoRechargeLayout;
    private View autoRechargeStatusLayout;

    private TextView openAutoRechargeText;
    private TextView autoRechargeDescText;

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        // Content, scroll view and auto-recharge entry start hidden. showContentView and the deduct
        // result reveal them.
        bannerViewModel = new ViewModelProvider(this).get(BannerViewModel.class);

        scrollView = (NestedScrollView)view.findViewById(R.id.nextpay_card_recharge_sv);
        scrollView.setVisibility(View.GONE);

        mContentView = view.findViewById(R.id.card_recharge_rl_content);
        mLayoutError = view.findViewById(R.id.card_recharge_ll_error);
        bannerView = (IndicatorBannerView)view.findViewById(R.id.card_recharge_banner);
        bannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
        bannerView.scrollIndicator(R.dimen.banner_indicator_bar_item_dimen, 0);
        rechargeInfoText = (TextView)view.findViewById(R.id.card_recharge_tv_recharge_info);
        rechargeInfoText.setText(R.string.card_recharge_recharge_info);
        mBtnPay = (Button)view.findViewById(R.id.card_recharge_btn_pay);
        feeRecyclerView = (RecyclerView)view.findViewById(R.id.card_recharge_grid_choose_money);
        feeAdapter = new RechargeFeeAdapter((info, position) -> selectFee(info, position));
        // Three fee cells per row.
        feeRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        feeRecyclerView.addItemDecoration(new GridSpacingItemDecoration((int)view.getResources().getDimension(R.dimen.card_recharge_grid_horizontal_spacing), 0));
        feeRecyclerView.setAdapter(feeAdapter);
        // Restores the index written by onSaveInstanceState, or -1 when the key is missing.
        if (savedInstanceState != null) {
            int pos = savedInstanceState.getInt("selected_issue_fee_position", -1);
            feeAdapter.setSelectedIndex(pos);
        }

        noticeText = view.findViewById(R.id.recharge_notice_tv);
        backgroundView = view.findViewById(R.id.background);
        bgFrameLayout = view.findViewById(R.id.bg_frame_layout);

        autoRechargeStatusLayout = view.findViewById(R.id.open_auto_recharge_status_ll);
        autoRechargeStatusLayout.setOnClickListener(view1 -> openAutoRechargeDetail(view1));

        openAutoRechargeLayout = view.findViewById(R.id.open_auto_recharge_ll);
        openAutoRechargeLayout.setVisibility(View.GONE);

        autoRechargeDescText = view.findViewById(R.id.auto_recharge_desc);
        openAutoRechargeText = view.findViewById(R.id.tv_open_auto_recharge);
        openAutoRechargeText.setOnClickListener(v -> openAutoRechargeSetting(v));
        mContentView.setVisibility(View.GONE);
        // Banner results land in showBanners. preloadBanner, called from showContentView, triggers
        // the load.
        bannerViewModel.getBannerLiveData().observe(this, this::showBanners);
        // onRechargeErrorRetry repeats this same product query.
        queryCardProduct();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // The card background frame gets the same horizontal margin as the card items.
        ViewUtil.setMarginHorizontal(bgFrameLayout, R.dimen.item_card_margin_horizontal);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // gartazaHelper exists only from here on. onDestroy and selectFee both rely on
        // onPostCreate having run.
        gartazaHelper = new GartazaHelper(this);

        cardRechargeViewModel = new ViewModelProvider(this).get(CardRechargeViewModel.class);
        cardRechargeViewModel.getBulletins().observe(this, bulletinInfos -> showBulletin(bulletinInfos));
        // Each deduct result ends the progress that queryDeductService started.
        cardRechargeViewModel.getDeduct().observe(this, deductInfo -> updateAutoRechargeStatus(deductInfo));
    }

    private void showBulletin(List<BulletinResponseInfo.BulletinInfo> bulletinList) {
        // A null list hides the notice. An empty list leaves the notice as
        // updateRechargeStatusDesc set it. Otherwise only the first bulletin's content is shown.
        if (bulletinList == null) {
            noticeText.setVisibility(View.GONE);
        } else if (!bulletinList.isEmpty()) {
            LogUtil.info("there is a bulletin for this card: " + ((PayableCardInfo)mCardInfo).mCardType);
            noticeText.setText(bulletinList.get(0).getContent());
            noticeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nextpay_card_recharge_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        if (rechargeTipDialog != null) {
            rechargeTipDialog.dismiss();
            rechargeTipDialog = null;
        }
        gartazaHelper.release();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when initViews has not yet created the adapter.
        if (feeAdapter != null) {
            outState.putInt("selected_issue_fee_position", feeAdapter.getSelectedIndex());
        }
    }

    @Override
    protected void showContentView() {
        androidx.appcompat.app.ActionBar app = mActivity.getSupportActionBar();
        // The title changes only for a non-empty card name. Otherwise the action bar keeps its
        // current title.
        if (app != null && mCardInfo != null && !TextUtils.isEmpty(mCardInfo.mCardName)) {
            app.setTitle(mCardInfo.mCardName);
        }
        // The card is ready, so the content is shown and the error layout hidden.
        // queryDeductService shows progress until the deduct result arrives.
        scrollView.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.VISIBLE);
        mLayoutError.setVisibility(View.GONE);
        // Starts a bulletin query when the card carries no status description.
        updateRechargeStatusDesc();
        // Only the card's active fees fill the grid.
        feeAdapter.setItems(mCardInfo.getActiveFeeInfoList());
        preloadBanner();
        queryDeductService();
        // Without UI info, the background image is hidden rather than loaded.
        if (mCardInfo != null && mCardInfo.mCardUIInfo != null) {
            Glide.with(mAppContext).load(ImageUrlUtil.getImageUrl(mCardInfo.mCardUIInfo.getBackground())).into(backgroundView);
        } else {
            backgroundView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void queryDeductService() {
        showProgress();
        // The view model queries the card it holds.
        cardRechargeViewModel.setCard(mCardInfo);
        cardRechargeViewModel.queryDeduct(mCardInfo);
    }

    private void updateAutoRechargeStatus(DeductInfo deductInfo) {
        hideProgress();
        if (deductInfo != null) {
            this.deductInfo = deductInfo;
            // The auto-recharge entry is visible only when the service is available and the user
            // owns the card.
            openAutoRechargeLayout.setVisibility(deductInfo.isServiceAvailable() && mCardInfo.isOwner() ? View.VISIBLE : View.GONE);
            // A closed service shows the open button with the default description. An open service
            // hides that button, shows the status row and fills the success text. Any other state
            // is treated like a closed one.
            if (this.deductInfo == null || !this.deductInfo.isAutoRechargeClosed()) {
                if (this.deductInfo != null && this.deductInfo.isAutoRechargeServiceOpen()) {
                    openAutoRechargeText.setVisibility(View.GONE);
                    autoRechargeStatusLayout.setVisibility(View.VISIBLE);
                    // Threshold and deduct amount are each divided by 100 before filling the two
                    // format arguments. For example, 1000 and 5000 become 10 and 50.
                    autoRechargeDescText.setText(String.format(getString(R.string.auto_recharge_success_desc), this.deductInfo.getBalanceThreshold() / 100, this.deductInfo.getDeductAmount() / 100));
                } else {
                    openAutoRechargeText.setVisibility(View.VISIBLE);
                    autoRechargeStatusLayout.setVisibility(View.GONE);
                    autoRechargeDescText.setText(R.string.auto_recharge_desc);
                }
            } else {
                openAutoRechargeText.setVisibility(View.VISIBLE);
                autoRechargeStatusLayout.setVisibility(View.GONE);
                autoRechargeDescText.setText(R.string.auto_recharge_desc);
            }

        }
    }

    private void selectFee(FeeInfo feeInfo, int position) {
        // The fee is applied only after the gartaza check succeeds. RechargeTipCallback then
        // decides whether the tip dialog comes first.
        gartazaHelper.checkBeforeRecharge(new RechargeTipCallback(this, gartazaHelper, position));
    }

    private void onFeeSelected(int position) {
        // Without a card, or with the recharge service unavailable, a toast replaces the whole
        // flow.
        if (mCardInfo != null && ((PayableCardInfo)mCardInfo).isRechargeServiceAvailable()) {
            // A position at or beyond the adapter's item count does nothing.
            if (feeAdapter != null && feeAdapter.getItemCount() > position) {
                FeeInfo checkedFee = feeAdapter.getItem(position);
                mFeeInfo = checkedFee;
                if (checkedFee == null) {
                    return;
                }

                // An invalid recharge fee leaves mAmountValue at its previous value. Divided by
                // 100, for example 5000 gives 50.
                if (checkedFee.isValidRechargeFee()) {
                    mAmountValue = checkedFee.getRechargeFee() / 100;
                }

                Map<String, String> params = new HashMap<>();
                params.put("card_type", ((PayableCardInfo)mCardInfo).mCardType);
                AnalyticsTracker.getInstance().trackEvent("transit", "recharge_pay_now_card_type", params);

                // A custom fee opens amount entry first, and updateCustomFeeItemView later queries
                // coupons for a valid amount. A preset fee goes straight to queryCoupons.
                if (checkedFee.isCustomFee()) {
                    showCustomFee();
                    OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
                    eventParams.putParam("tsm_clickId", "recharge")
                        .putParam("tsm_cardName", ((PayableCardInfo)mCardInfo).mCardName)
                        .putParam("tsm_screenName", "rechargeCard");
                    OneTrackHelper.track("tsm_pageClick", eventParams);
                } else {
                    queryCoupons();
                }
            }
        } else {
            ViewUtil.showToastFromResource(mAppContext, R.string.card_recharge_unavailable);
        }
    }

    private void openAutoRechargeSetting(View view) {
        Intent intent = new Intent();
        intent.setPackage("com.miui.dalmedor");
        // A closed service leads to the signed-contract screen. Any other state, including no
        // deduct info yet, leads to the setting screen. Both screens receive the deduct and card
        // info under request code 4.
        if (deductInfo != null && deductInfo.isAutoRechargeClosed()) {
            intent.setClass(mAppContext, AutoRechargeDeductSignedActivity.class);
        } else {
            intent.setClass(mAppContext, AutoRechargeSettingActivity.class);
        }
        intent.putExtra("deduct_info", deductInfo);
        intent.putExtra("card_info", mCardInfo);
        startActivityForResult(intent, 4);
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_clickId", "autoRecharge").putParam("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
            .putParam("tsm_screenName", "rechargeCard");
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    private void openAutoRechargeDetail(View view) {
        if (deductInfo != null) {
            Intent intent = new Intent(mAppContext, AutoRechargeDeductSignedActivity.class);
            intent.putExtra("card_info", mCardInfo);
            intent.putExtra("deduct_info", deductInfo);
            startActivityForResult(intent, 4);
        } else {
            LogUtil.error("deductInfo is null");
        }
    }

    private void showBanners(BannerEntity bannerEntity) {
        // Results that arrive while the fragment is inactive are dropped. An empty or null list
        // leaves any earlier banners in place.
        if (bannerEntity != null && isFragmentActive()) {
            List<BannerRequest.BannerItem> list = bannerEntity.getBannerConfigurationPlatformV2List();
            if (list != null && !CollectionUtils.isListEmpty(list)) {
                bannerItems = bannerEntity.getBannerConfigurationPlatformV2List();
                refreshBanner();
            }
        }
    }

    @Override
    protected void onRechargeErrorRetry() {
        // A recharge error restarts from the card product query, not from the deduct query.
        queryCardProduct();
    }

    @Override
    protected void onCouponSelected() {
        super.onCouponSelected();
        checkRechargeFee();
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
            .putParam("tsm_screenName", "transitCounter");
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
    }

    private void checkRechargeFee() {
        FeeInfo feeInfo = mFeeInfo;
        // mFeeInfo must not be null here. An invalid fee is only logged, and the
        // recharge does not proceed.
        if (!feeInfo.isValidRechargeFee()) {
            LogUtil.error(String.format("fee's rechargeFee isn't valid. rechargeFee:%s", feeInfo.getRechargeFee()));
        } else {
            clickRechargeBtn();
        }
    }

    @Override
    protected void onCouponsUpdated() {
        super.onCouponsUpdated();
        // If coupons are available, the picker opens with request code 7. Otherwise the flow goes
        // straight to onCouponSelected and the fee check.
        if (mCouponInfoList != null && !mCouponInfoList.isEmpty()) {
            Intent intent = new Intent(mAppContext, CouponActivity.class);
            // The coupons travel as parcelables under "coupon_list", the same key
            // CouponSelectFragment reads from its arguments.
            intent.putParcelableArrayListExtra("coupon_list", (ArrayList)mCouponInfoList);
            startActivityForResult(intent, 7);
        } else {
            onCouponSelected();
        }

    }

    @Override
    protected void updateCustomFeeItemView() {
        FeeInfo feeInfo = mFeeInfo;
        // An invalid fee stops here. For a valid fee, restoreIssueFee runs before the amount is
        // read, the amount is recomputed as rechargeFee / 100 (3000 gives 30), and coupons are
        // queried again.
        if (!feeInfo.isValidRechargeFee()) {
            return;
        } else {
            feeInfo.restoreIssueFee();
            mAmountValue = feeInfo.getRechargeFee() / 100;
            queryCoupons();
        }
    }

    @Override
    protected void processRechargeInvalidValue(String errorDescription) {
        super.processRechargeInvalidValue(errorDescription);
        // Adds a toast with the error description on top of the base handling.
        ViewUtil.showToast(mAppContext, errorDescription);
    }

    private void refreshBanner() {
        bannerView.setVisibility(View.VISIBLE);
        bannerView.setDataWithClickListener(this, bannerItems);
    }

    private void loadRechargeStatus() {
        // The result comes back through the bulletin observer into showBulletin.
        cardRechargeViewModel.queryBulletin(mCardInfo);
    }

    private void preloadBanner() {
        // Requests banners for the card under the recharge banner key, with the banner view's
        // preloader passed along. The result arrives in showBanners.
        bannerViewModel.loadBannerWithCallback(mCardInfo, "ISSUED_TRANS_RECHARGE_BANNER_KEY", bannerView.getItemPreLoader());
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Only request code 9 with RESULT_OK re-queries the deduct status. gartazaHelper
        // receives every result, whatever its code.
        if (resultCode == Activity.RESULT_OK && requestCode == 9) {
            queryDeductService();
        }
        gartazaHelper.onActivityResult(requestCode, resultCode, data);
    }

    private void showRechargeTip(final int position) {
        tipFeePosition = position;
        if (rechargeTipDialog == null) {
            rechargeTipDialog = new AlertDialog.Builder(getContext()).setTitle(R.string.card_recharge_tips_title).setMessage(R.string.card_recharge_tips)
                .setPositiveButton(R.string.card_recharge_tips_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming stores "has_recharge_tip", which RechargeTipCallback checks
                        // so the tip is skipped afterwards, and then applies the fee at
                        // tipFeePosition. Cancel only closes the dialog.
                        PreferenceUtils.putBoolean(mAppContext, "has_recharge_tip", true);
                        applyRechargeFee(CardRechargeFragment.this, getSelectedFeePosition(CardRechargeFragment.this));
                    }
                }).setNegativeButton(R.string.cancel, null).create();
        }
        if (!rechargeTipDialog.isShowing()) {
            rechargeTipDialog.show();
        }
    }

    private void updateRechargeStatusDesc() {
        String rechargeStatusDesc = ((PayableCardInfo)mCardInfo).getRechargeStatusDesc();
        // With no status description, the notice is hidden and the bulletin query decides what to
        // show. Otherwise the description is shown and no bulletin is requested.
        if (TextUtils.isEmpty(rechargeStatusDesc)) {
            noticeText.setVisibility(View.GONE);
            loadRechargeStatus();
        } else {
            noticeText.setVisibility(View.VISIBLE);
            noticeText.setText(rechargeStatusDesc);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Positions outside the current banner list are ignored. A tap on a null item is still
        // tracked, with banner id 0.
        if (bannerItems != null && position < bannerItems.size()) {
            BannerRequest.BannerItem bannerItem = bannerItems.get(position);
            if (bannerItem != null) {
                bannerItem.openLink(this, getString(R.string.trans_card_title));
            }

            OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
            params.putParam("tsm_clickId", "banner");
            params.putParam("tsm_bannerId", bannerItem != null ? bannerItem.getBannerId() : 0);
            params.putParam("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                .putParam("tsm_screenName", "rechargeCard");
            OneTrackHelper.track("tsm_pageClick", params);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        // Records the page view with the card name ("null" when there is no card) and mIntentFrom
        // as the recharge source.
        params.putParam("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName).putParam("tsm_screenName", "rechargeCard")
            .putParam("tsm_recharge_source", mIntentFrom);
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
    }

    /**
     * These static helpers let RechargeTipCallback, in the same package, read tipFeePosition and
     * call the private fee and tip methods.
     */
    static int getSelectedFeePosition(CardRechargeFragment fragment) {
        return fragment.tipFeePosition;
    }

    static void applyRechargeFee(CardRechargeFragment fragment, int position) {
        fragment.onFeeSelected(position);
    }

    static void showRechargeTipDialog(CardRechargeFragment fragment, int position) {
        fragment.showRechargeTip(position);
    }
}
