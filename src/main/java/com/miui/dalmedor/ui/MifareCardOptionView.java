/*
 * Builds the detail panel for one door card inside a scrolling container: paired keys, trade log,
 * recharge and balance, banners, a status area and product help rows. onFinishInflate finds the
 * child views and attaches one shared click listener. bindCard must then supply the card and the
 * host fragment, because clicks, navigation and the view models all go through them. The host's
 * presenter answers trade log, recharge and balance queries, and public methods switch the balance
 * and overwrite display. The status area's title, subtitle and single button are reused by several
 * states, and each state sets its own text and click handler.
 */
package com.miui.dalmedor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.BannerEntity;
import com.miui.dalmedor.entity.DoorCardProduct;
import com.miui.dalmedor.entity.DoorCardProductConfigItem;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.tsmclient.presenter.doorcardv3.DoorCardManagePresenter;
import com.miui.dalmedor.ui.door.KeyItemListActivity;
import com.miui.dalmedor.ui.settings.SwipingCardSettingsActivity;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.BlankCardStore;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.BannerViewModel;
import com.miui.dalmedor.viewmodel.MifarePickViewModel;

import java.util.ArrayList;
import java.util.List;

import miuix.core.widget.NestedScrollView;

import tsm.request.BannerRequest;
import tracking.AnalyticsTracker;
import tracking.OneTrackHelper;

public class MifareCardOptionView extends NestedScrollView {
    private MifareCardInfo cardInfo;
    private DoorCardProduct doorCardProduct;
    private SingleLineItemView pairedKeyItem;
    private LinearLayout commonProblemLayout;
    private SingleLineItemView securitySettingsItem;
    private SingleLineItemView tradeLogItem;
    private View topUpView;
    private View retryView;
    private TextView refreshStatusView;
    private TextView balanceUnitView;
    private LinearLayout rechargeLayout;
    private ProgressBar progressBar;
    private TextView balanceView;
    private IndicatorBannerView bannerView;
    private Context context;
    private RelativeLayout updateContent;
    private TextView titleView;
    private TextView subtitleView;
    private TextView writeButton;
    private View writeNowButton;
    private View blankCardContainer;
    private ProductItemClickListener itemClickListener;
    private MifareCardListFragment host;
    private BannerViewModel bannerViewModel;
    private MifarePickViewModel statusViewModel;

    public MifareCardOptionView(Context context) {
        this(context, null);
    }

    public MifareCardOptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MifareCardOptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pairedKeyItem = (SingleLineItemView) findViewById(R.id.paired_key);
        // Every clickable entry shares clickListener, which tells the entries apart by comparing
        // view identity.
        pairedKeyItem.setOnClickListener(clickListener);
        commonProblemLayout = (LinearLayout) findViewById(R.id.common_problem);
        securitySettingsItem = (SingleLineItemView) findViewById(R.id.security_settings);
        securitySettingsItem.setOnClickListener(clickListener);
        tradeLogItem = (SingleLineItemView) findViewById(R.id.linear_trade_log);
        tradeLogItem.setOnClickListener(clickListener);
        topUpView = findViewById(R.id.tv_top_up);
        topUpView.setOnClickListener(clickListener);
        retryView = findViewById(R.id.tv_retry);
        retryView.setOnClickListener(clickListener);
        refreshStatusView = (TextView) findViewById(R.id.tv_refresh_status);
        balanceUnitView = (TextView)findViewById(R.id.tv_balance_unit);
        rechargeLayout = (LinearLayout) findViewById(R.id.layout_recharge);
        progressBar = (ProgressBar) findViewById(R.id.large_progressbar);
        ViewUtils.setForceDarkAllowed(progressBar, false);
        balanceView = (TextView) findViewById(R.id.tv_card_balance);
        bannerView = findViewById(R.id.nextpay_mifare_card_option_banner);
        bannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
        bannerView.scrollIndicator(R.dimen.banner_indicator_bar_item_dimen, 0);
        updateContent = (RelativeLayout) findViewById(R.id.update_content);
        titleView = (TextView) findViewById(R.id.tv_title);
        subtitleView = (TextView) findViewById(R.id.tv_subtitle);
        writeButton = (TextView) findViewById(R.id.btn_write);
        blankCardContainer = findViewById(R.id.blank_card_write_container);
        // The write-now button is looked up inside its container, and updateViews and
        // markSectorOverwritten show or hide that container as a whole.
        writeNowButton = blankCardContainer.findViewById(R.id.btn_write_now);
        writeNowButton.setOnClickListener(clickListener);
    }

    /**
     * Opens the card activity in authenticate-key mode for the bound card, using request code 2,
     * the same code as both card intro launches.
     */
    private void openAuthenticateKey() {
        Intent intent = new Intent();
        intent.setClass(context, NewMifareCardActivity.class);
        intent.putExtra("door_card_authenticate_key_flag", true);
        intent.putExtra("extra_source_channel", "mifareDetail");
        intent.putExtra("card_info", cardInfo);
        host.startActivityForResult(intent, 2);
    }

    /**
     * Sets the overwrite flag on the bound cardInfo itself before passing it, so the flag stays
     * set on this object after the activity starts.
     */
    private void openCardIntroForOverwrite() {
        Intent intent = new Intent(context, CardIntroActivity.class);
        cardInfo.setOverWrite(true);
        intent.putExtra("card_info", cardInfo);
        intent.putExtra("from_community_apply", true);
        host.startActivityForResult(intent, 2);
    }

    private void openCardIntroForApply() {
        Intent intent = new Intent(context, CardIntroActivity.class);
        intent.putExtra("card_info", cardInfo);
        intent.putExtra("from_community_apply", true);
        host.startActivityForResult(intent, 2);
    }

    /**
     * Dispatches on the clicked view. cardInfo and host must already be set by bindCard, since the
     * branches dereference them, and the presenter is cast on every click even for branches that
     * do not use it.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DoorCardManagePresenter presenter = (DoorCardManagePresenter) host.getPresenter();
            if (v == securitySettingsItem) {
                trackClick("more");
                openPreference();
            } else if (v == pairedKeyItem) {
                onKeyItemsClick();
            } else if (v == tradeLogItem) {
                trackClick("tradeRecord");
                host.showMessageDialog(context.getString(R.string.door_card_detail_loading_url));
                presenter.queryTradeLogURL(cardInfo.getCid());
            } else if (v == topUpView) {
                trackClick("rechargeNow");
                host.showMessageDialog(context.getString(R.string.door_card_detail_loading_url));
                presenter.queryRechargeURL(cardInfo.getCid());
            } else if (v == retryView) {
                // Switches to the loading state before the query, so progress shows until
                // setBalance or showBalanceRefreshFailed changes it.
                showBalanceLoading();
                presenter.queryBalance(cardInfo.getCid());
            } else if (v == writeNowButton) {
                // The first tap for a card id starts issuing; the id is recorded as blank after
                // either branch, so any later tap for the same id shows the host's write
                // confirmation instead.
                String cid = cardInfo.getCid();
                if (BlankCardStore.isBlankCard(cid)) {
                    requestBalanceRefresh();
                } else {
                    host.startIssuingActivity(cardInfo);
                }
                BlankCardStore.markAsBlankCard(cid);
            }
        }
    };

    private void trackClick(String id) {
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "mifareDetail")
                .putParam("tsm_clickId", id);
        OneTrackHelper.track("tsm_pageClick", params);
    }

    private void trackPageShow(String cardName) {
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "mifareDetail")
                .putParam("tsm_cardName", cardName)
                .putParam("tsm_isUpdatingComplete", getOverwrittenState());
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
    }

    /**
     * Type 1 cards report 0 when a sector has been overwritten and 1 when not; every other type
     * reports 2.
     */
    private int getOverwrittenState() {
        if (cardInfo.mMifareCardType == 1) {
            return cardInfo.hasSectorOverwritten() ? 0 : 1;
        }
        return 2;
    }

    private void openPreference() {
        Intent intent = new Intent(context, MifareCardPreferenceActivity.class);
        intent.putExtra("card_info", cardInfo);
        intent.putExtra("mifare_door_card_product", doorCardProduct);
        host.startActivityForResult(intent, 1);
    }

    /**
     * Started from the context, not the host fragment, so no result comes back; the package is set
     * so the intent resolves only inside that package.
     */
    private void openSwipingSettings() {
        Intent intent = new Intent(context, SwipingCardSettingsActivity.class);
        intent.setPackage("com.miui.dalmedor");
        intent.putExtra("extra_source_channel", "dalmedor");
        context.startActivity(intent);
    }

    public void bindCard(@NonNull MifareCardInfo cardInfo, @NonNull MifareCardListFragment host) {
        this.cardInfo = cardInfo;
        this.host = host;
        // The view models are scoped to the host fragment. The banner and status observers are
        // registered only on the first bind.
        if (bannerViewModel == null) {
            bannerViewModel = new ViewModelProvider(host).get(BannerViewModel.class);
            // Observing with the host as lifecycle owner means banner results are delivered only
            // while the host is started and stop once it is destroyed.
            bannerViewModel.getBannerLiveData().observe(this.host, entity -> onBannerLoaded(entity));
        }
        if (statusViewModel == null) {
            statusViewModel = new ViewModelProvider(this.host).get(MifarePickViewModel.class);
            statusViewModel.getPickResultLiveData().observe(this.host, this::onFenceStatusChanged);
        }
        // From here everything runs on every bind: page tracking, a banner reload under a fixed
        // key, and a refresh of the option rows and the status area.
        trackPageShow(cardInfo.mCardName);
        bannerViewModel.loadBannerWithCallback(this.cardInfo, "MIFARE_CARD_LIST_BANNER_KEY", bannerView.getItemPreLoader());
        updateViews();
        updateStatusViews();
    }

    public void setOnViewClickListener(ProductItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * A null or empty list hides the banner; otherwise each banner click goes to onBannerClicked
     * with this same list.
     */
    private void showBanners(List<BannerRequest.BannerItem> banners) {
        if (CollectionUtils.isListEmpty(banners)) {
            bannerView.setVisibility(GONE);
        } else {
            bannerView.setVisibility(VISIBLE);
            bannerView.setDataWithClickListener(position -> onBannerClicked(banners, position), banners);
        }
    }

    /**
     * Positions past the end are ignored. A null item opens nothing but is still tracked, with
     * banner id 0.
     */
    private void onBannerClicked(List banners, int position) {
        if (position < banners.size()) {
            BannerRequest.BannerItem bannerItem = (BannerRequest.BannerItem) banners.get(position);
            if (bannerItem != null) {
                bannerItem.openLink(host, context.getString(R.string.trans_card_title));
            }
            AnalyticsTracker.getInstance().trackEvent("transit", "card_detail_banner");
            OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
            params.putParam("tsm_clickId", "banner")
                    .putParam("tsm_bannerId",
                            (bannerItem == null) ? 0 : bannerItem.getBannerId())
                    .putParam("tsm_screenName", "mifareList")
                    .putParam("tsm_cardName",
                            (cardInfo == null) ? "null" : cardInfo.mCardName);
            OneTrackHelper.track("tsm_pageClick", params);
        }
    }

    private void onBannerLoaded(BannerEntity entity) {
        // Results that arrive while the host fragment is not active are dropped.
        if (!host.isFragmentActive()) {
            return;
        }

        List<BannerRequest.BannerItem> banners = entity.getBannerConfigurationPlatformV2List();
        // A missing list is treated as empty, which hides the banner view.
        if (banners == null) {
            banners = new ArrayList<>();
        }
        showBanners(banners);
    }

    /**
     * hasFenceSet is unboxed, so it must not be null. Only true changes the status area: it
     * replaces the text and points the button at the swiping settings. False leaves whatever
     * updateStatusViews showed.
     */
    private void onFenceStatusChanged(Boolean hasFenceSet) {
        if (hasFenceSet) {
            titleView.setText(R.string.swiping_settings_intelligent_pick_card_fence_empty);
            subtitleView.setText(R.string.swiping_settings_intelligent_pick_card_tip_summary);
            subtitleView.setVisibility(VISIBLE);
            writeButton.setVisibility(VISIBLE);
            writeButton.setText(R.string.set_now);
            writeButton.setOnClickListener(this::onSetFenceClick);
            updateContent.setVisibility(VISIBLE);
        }
    }

    private void updateViews() {
        // Returns early when no card is bound. The key row appears only for cards that support
        // child keys. One key shows its title, or empty text when the title is null; several keys
        // show a count; none shows the add prompt.
        if (cardInfo == null) {
            return;
        }
        if (cardInfo.isSupportChildKey()) {
            pairedKeyItem.setVisibility(VISIBLE);
            if (cardInfo.getKeyItems() != null && cardInfo.getKeyItems().size() > 0) {
                pairedKeyItem.setTitle(context.getResources().getString(R.string.added_car_key));

                if (cardInfo.getKeyItems().size() == 1) {
                    pairedKeyItem.setValue(cardInfo.getKeyItems().get(0).getKeyTitle() == null ? "" :
                            cardInfo.getKeyItems().get(0).getKeyTitle());
                } else {
                    pairedKeyItem.setValue(context.getResources().
                            getString(R.string.car_key_count, cardInfo.getKeyItems().size()));
                }
            } else {
                pairedKeyItem.setTitle(context.getResources().getString(R.string.please_add_car_key));
            }
        } else {
            pairedKeyItem.setVisibility(GONE);
        }

        tradeLogItem.setVisibility(cardInfo.isSupportQueryTransRecord() ? VISIBLE : GONE);
        rechargeLayout.setVisibility(cardInfo.isSupportRecharge() ? VISIBLE : GONE);
        // The blank-card write prompt stays visible until a sector of the card has been
        // overwritten.
        blankCardContainer.setVisibility(cardInfo.hasSectorOverwritten() ? GONE : VISIBLE);
    }

    /**
     * Clears the layout and rebuilds the help rows on each call, skipping null items; with no
     * product, config or items the section is hidden. Row clicks go to itemClickListener, which
     * must be set before any row is tapped.
     */
    public void setProductDetail(DoorCardProduct productDetail) {
        doorCardProduct = productDetail;
        if (doorCardProduct != null
                && doorCardProduct.getProductConfig() != null
                && !CollectionUtils.isListEmpty(doorCardProduct.getProductConfig().getDetailItemList())) {
            commonProblemLayout.setVisibility(VISIBLE);
            commonProblemLayout.removeAllViews();

            List<DoorCardProductConfigItem> configItems = doorCardProduct.getProductConfig().getDetailItemList();
            for (int i = 0; i < configItems.size(); i++) {
                DoorCardProductConfigItem item = configItems.get(i);
                if (item == null) {
                    continue;
                }

                SingleLineItemView commonProblemsSingleLineItemView
                        = new SingleLineItemView(context);
                commonProblemsSingleLineItemView.setTitle(item.getItemName());
                commonProblemsSingleLineItemView.setExtraHorizontalPaddingEnable(false);
                commonProblemsSingleLineItemView.setItemClickListener(
                        view -> onProductItemClick(item, view));
                commonProblemLayout.addView(commonProblemsSingleLineItemView);
            }
        } else {
            commonProblemLayout.setVisibility(GONE);
        }
    }

    /**
     * With at least one key, opens the key list for a result with code 0. With none, launches the
     * app named by the product's package name, and does nothing if no product detail has been set.
     */
    private void onKeyItemsClick() {
        if (cardInfo.getKeyItems() != null && cardInfo.getKeyItems().size() > 0) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable("mifare_door_card_info", cardInfo);
            bundle.putParcelable("mifare_door_card_product", doorCardProduct);
            intent.putExtras(bundle);
            intent.setClass(context, KeyItemListActivity.class);
            host.startActivityForResult(intent, 0);
        } else {
            if (doorCardProduct == null) {
                return;
            }

            openApp(doorCardProduct.getAppPkgName());
        }
    }

    private void onProductItemClick(DoorCardProductConfigItem item, View view) {
        itemClickListener.onItemClick(item);
    }

    private void openApp(String pkgName) {
        // Skips the launch when the host's activity is no longer alive; request code 0 is the same
        // one the key list uses.
        if (!ViewUtils.isActivityAlive(host)) {
            return;
        }
        AppUtils.launchAppForResult(host, pkgName, 0);
    }

    public void hideBalance() {
        // Hides only the amount; the unit, progress, status and retry views keep their current
        // state.
        balanceView.setVisibility(GONE);
    }

    /**
     * Failure state: retry and status text are shown, and amount, unit and progress are hidden.
     * showBalanceLoading and setBalance set the same five views to their own mix, so whichever
     * runs last decides what is shown.
     */
    public void showBalanceRefreshFailed() {
        retryView.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        balanceUnitView.setVisibility(GONE);
        balanceView.setVisibility(GONE);
        refreshStatusView.setVisibility(VISIBLE);
        refreshStatusView.setText(context.getString(R.string.door_card_detail_balance_refresh_failed));
    }

    public void requestBalanceRefresh() {
        // Shows the host's write confirmation dialog for the bound card; the write-now button
        // calls this for card ids already recorded as blank.
        host.showWriteConfirmDialog(cardInfo);
    }

    public void showBalanceLoading() {
        balanceView.setVisibility(GONE);
        balanceUnitView.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
        refreshStatusView.setVisibility(VISIBLE);
        refreshStatusView.setText(context.getString(R.string.door_card_detail_balance_refresh_ongoing));
        retryView.setVisibility(GONE);
    }

    public void setBalance(String cardBalance) {
        balanceView.setVisibility(VISIBLE);
        balanceView.setText(cardBalance);
        progressBar.setVisibility(GONE);
        refreshStatusView.setVisibility(GONE);
        retryView.setVisibility(GONE);
        balanceUnitView.setVisibility(VISIBLE);
    }

    public void markSectorOverwritten() {
        // Updates both the card object and the prompt, so they stay consistent with updateViews,
        // which reads the same flag to decide the prompt's visibility.
        cardInfo.setSectorOverwritten(true);
        blankCardContainer.setVisibility(GONE);
    }

    private void updateStatusViews() {
        // The first block picks the status from the write state. When the card is neither waiting
        // nor prepared, the area is hidden and pickCard is asked; its result reaches
        // onFenceStatusChanged through the LiveData observed in bindCard.
        if (cardInfo.isWaitingToWriteDataStatus()) {
            titleView.setText(R.string.door_card_tip);
            subtitleView.setText(String.format(getResources().
                    getString(R.string.door_card_update_card_status_subtitle2), cardInfo.getWaitingTime()));
            subtitleView.setVisibility(VISIBLE);
            writeButton.setVisibility(GONE);
            updateContent.setVisibility(VISIBLE);
        } else if (cardInfo.isEncryptedDataPrepared()) {
            titleView.setText(R.string.door_card_update_card_status_title);
            subtitleView.setText(R.string.door_card_update_card_status_subtitle);
            subtitleView.setVisibility(VISIBLE);
            writeButton.setVisibility(VISIBLE);
            writeButton.setText(R.string.door_card_update_card_btn_content);
            // The button's handler is replaced on each state change, so it always opens the action
            // of the state shown last.
            writeButton.setOnClickListener(this::onWriteCardClick);
            updateContent.setVisibility(VISIBLE);
        } else {
            updateContent.setVisibility(GONE);
            statusViewModel.pickCard(cardInfo);
        }

        // For community V3 cards, the flow status below overrides whatever the first block set.
        if (!cardInfo.isCommunityDoorCardV3()) {
            return;
        }

        // Statuses 1, 2 and 5 show only a title. Statuses 3 and 4 also show the button, wired to
        // the apply or overwrite card intro. Any other value hides the whole area, even if the
        // first block had shown it.
        switch (cardInfo.getCommunityCardFlowStatus()) {
            case 1:
                titleView.setText(R.string.nextpay_door_card_community_apply);
                writeButton.setVisibility(GONE);
                subtitleView.setVisibility(GONE);
                updateContent.setVisibility(VISIBLE);
                break;
            case 2:
                titleView.setText(R.string.nextpay_door_card_community_apply_failed_tips);
                writeButton.setVisibility(GONE);
                subtitleView.setVisibility(GONE);
                updateContent.setVisibility(VISIBLE);
                break;
            case 3:
                titleView.setText(R.string.nextpay_door_card_community_apply_success_tips);
                writeButton.setText(R.string.nextpay_door_card_community_apply_success_btn);
                writeButton.setOnClickListener(this::onCommunityApplySuccessClick);
                writeButton.setVisibility(VISIBLE);
                subtitleView.setVisibility(GONE);
                updateContent.setVisibility(VISIBLE);
                break;
            case 4:
                titleView.setText(R.string.nextpay_door_card_community_permission_change_tips);
                writeButton.setText(R.string.nextpay_door_card_community_permission_change_btn);
                writeButton.setOnClickListener(this::onPermissionChangeClick);
                writeButton.setVisibility(VISIBLE);
                subtitleView.setVisibility(GONE);
                updateContent.setVisibility(VISIBLE);
                break;
            case 5:
                writeButton.setVisibility(GONE);
                titleView.setText(R.string.nextpay_door_card_community_permission_change_delete_tips);
                subtitleView.setVisibility(GONE);
                updateContent.setVisibility(VISIBLE);
                break;
            default:
                updateContent.setVisibility(GONE);
        }
    }

    private void onWriteCardClick(View view) {
        openAuthenticateKey();
    }

    private void onCommunityApplySuccessClick(View view) {
        openCardIntroForApply();
    }

    private void onPermissionChangeClick(View view) {
        openCardIntroForOverwrite();
    }

    private void onSetFenceClick(View view) {
        openSwipingSettings();
    }

    public interface ProductItemClickListener {
        void onItemClick(DoorCardProductConfigItem item);
    }
}
