/*
 * Shows the action area of an issued transit card's detail page: balance, a top-up or refresh
 * button, trade-log and more-settings rows, pending-business status, banners and a grid of common
 * problems. bind attaches a card and its fragment, redraws the view, and registers fragment-scoped
 * ViewModel observers for config, banners and the recharge protocol check. scheduleRefresh runs a
 * per-AID RefreshTask on a caller's executor. Its postCardInfo queries card detail off the main
 * thread and posts the result to uiHandler. handleCardResult then redraws the view and releases
 * any click action that runWhenAllowed deferred. bind must run before clicks or scheduleRefresh,
 * since both read cardInfo and fragment, and release stops delivery of later results.
 */
package com.miui.dalmedor.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tracking.AnalyticsTracker;
import tracking.OneTrackHelper;

import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.BannerEntity;
import com.miui.dalmedor.entity.CardConfigManager;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.UncompletedBusiness;
import com.miui.dalmedor.entity.VersionControlInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.ui.records.CardPurchaseRecordActivity;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.CardUpdateManager;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.VersionControlViewModel;
import com.miui.dalmedor.viewmodel.BannerViewModel;
import com.miui.dalmedor.viewmodel.ConfigViewModel;
import com.dalmedor.smartcard.model.TradeLog;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import card.api.CardOperation;

import miuix.appcompat.app.AlertDialog;

import tsm.request.BannerRequest;

public class IssuedTransCardDetailOptionView extends LinearLayout {
    private Context context;
    private IssuedTransCardListFragment fragment;
    private SingleLineItemView tradeLogItem;
    private SingleLineItemView moreOperationItem;
    private View rechargeLayout;
    private TextView cardBalanceText;
    private View refreshView;
    private View statusLayout;
    private TextView statusTitleText;
    private TextView statusTipsText;
    private View statusRetryView;
    private View invalidBalanceView;
    private View topUpView;
    private CardInfo cardInfo;
    /**
     * Card activity captured at bind time; showStatusDialog skips an already-shown tip only when
     * this was false, so a card that turned inactive after binding still gets its dialog.
     */
    private boolean cardActive;
    /**
     * Message of the last failed config query; openMoreSettings shows it, or the generic network
     * error when it is empty, while configInfo is still null.
     */
    private String errorMessage;
    /**
     * Null until handleConfigResult accepts a successful result that has a config map;
     * openMoreSettings treats null as needing a retry.
     */
    private ConfigInfo configInfo;
    private RecyclerView commonProblemList;
    private TrafficCardProblemAdapter problemAdapter;
    private List<ConfigInfo.TrafficCardProblemInfo> problemList;
    private VersionControlViewModel queryViewModel;
    /**
     * Last protocol result from onProtocolQuerySucceeded; confirmAndRecharge persists its id.
     */
    private VersionControlInfo versionControlInfo;
    private ConfigViewModel configViewModel;
    private IndicatorBannerView bannerView;
    private BannerViewModel bannerViewModel;
    /**
     * Bound to the main looper so card results posted from executor threads are handled on the UI
     * thread; release sets it to null.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Code 10 is the only message: a ServiceResult posted by postCardInfo.
                case 10:
                    handleCardResult((ServiceResult) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * One listener serves all four clickable rows; each click goes through runWhenAllowed, so its
     * action may wait for the next card result.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onSafeClick(View view) {
            int id = view.getId();
            if (id == R.id.linear_more_operation) {
                runWhenAllowed(() -> handleMoreSettings());
            } else if (id == R.id.tv_top_up) {
                runWhenAllowed(() -> handleTopUp());
            } else if (id == R.id.tv_refresh) {
                runWhenAllowed(() -> handleRefresh());
            } else if (id == R.id.linear_trade_log) {
                runWhenAllowed(() -> handleTradeLog());
            }
        }

        private void handleTradeLog() {
            openTradeRecord();
        }

        // Only disables the button; no query starts here. When deferred, it runs after
        // handleCardResult, so the disable lands after updateCardView has set the enabled state.
        private void handleRefresh() {
            disableRefresh();
        }

        private void handleTopUp() {
            rechargeNow();
        }

        private void handleMoreSettings() {
            openMoreSettings();
            AnalyticsTracker.getInstance().trackEvent("transit", "more_settings");
        }
    };

    /**
     * A list that isListEmpty reports as empty is replaced by an empty list, so showBannerList
     * hides the banner instead of receiving null.
     */
    private void updateBanners(BannerEntity entity) {
        List<BannerRequest.BannerItem> bannerItems = entity.getBannerConfigurationPlatformV2List();
        if (CollectionUtils.isListEmpty(bannerItems)) {
            bannerItems = new ArrayList<>();
        }
        showBannerList(bannerItems);
    }

    /**
     * Failure path of the recharge protocol query. Status 14 only hides progress and stays on the
     * page; every other code still opens recharge, so a failed lookup does not block top-up.
     * Nothing happens if the fragment is no longer alive.
     */
    private void onProtocolQueryFailed(Integer status) {
        Logger.info("queryAllServiceProtocol onFailure, errorCode:" + status);
        if (ViewUtils.isAlive(fragment)) {
            fragment.postHideProgress();
            if (status == 14) {
                return;
            }
            openRecharge();
        }
    }

    private void onProtocolQuerySucceeded(VersionControlInfo controlInfo) {
        Logger.info("queryAllServiceProtocol onSuccess");
        if (ViewUtils.isAlive(fragment)) {
            fragment.postHideProgress();
            if (controlInfo == null || cardInfo == null) {
                return;
            }
            versionControlInfo = controlInfo;
            long controlId = CardUpdateManager.getConfirmedVersionId(context, cardInfo.mCardType);
            String content = versionControlInfo.mContent;
            long versionControlId = versionControlInfo.mVersionControlId;
            // The protocol page is shown only when confirmation is required, the content is
            // non-empty and the id differs from the one saved per card type; e.g. saved 5 and
            // received 6 shows the page, while received 5 goes straight to recharge.
            if (versionControlInfo.mNeedConfirm && !TextUtils.isEmpty(content) && versionControlId != controlId) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("show_protocol", true);
                bundle.putBoolean("lock_default_title", false);
                // Recharge is not opened on this path; confirmAndRecharge saves the id and opens
                // it.
                NextPayNavigator.startWebView(fragment, content, cardInfo.mCardName, 2, bundle);
            } else {
                openRecharge();
            }
        }
    }

    /**
     * Tracks the click with the problem text as tab name, then opens its link; null items are
     * ignored.
     */
    private void onProblemClicked(ConfigInfo.TrafficCardProblemInfo info) {
        if (info == null) {
            return;
        }
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_clickId", "tab")
                .putParam("tsm_tabName", info.mContent)
                .putParam("tsm_screenName", "cardDetail");
        OneTrackHelper.track("tsm_pageClick", params);
        handleProblemLink(info);
    }

    /**
     * The raw list is the one given to setDataWithClickListener. Positions at or past its size are
     * ignored, and a null item still records the click, with banner id 0.
     */
    private void onBannerClicked(List bannerItems, int position) {
        if (position < bannerItems.size()) {
            BannerRequest.BannerItem bannerItem = (BannerRequest.BannerItem) bannerItems.get(position);
            if (bannerItem != null) {
                bannerItem.openLink(fragment, context.getString(R.string.trans_card_title));
            }
            AnalyticsTracker.getInstance().trackEvent("transit", "card_detail_banner");

            OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
            params.putParam("tsm_clickId", "banner")
                    .putParam("tsm_bannerId",
                            bannerItem != null ? bannerItem.getBannerId() : Integer.valueOf(0))
                    .putParam("tsm_cardType", cardInfo == null ? "null" : cardInfo.mCardType)
                    .putParam("tsm_cardName", cardInfo == null ? "null" : cardInfo.mCardName)
                    .putParam("tsm_screenName", "cardDetail");
            OneTrackHelper.track("tsm_pageClick", params);
        }
    }

    /**
     * A click action that either runs at once or is held in refreshListener until the next card
     * result.
     */
    private interface PendingAction {
        void execute();
    }

    /**
     * While the card's RefreshTask has pending false (no result since the last scheduleRefresh),
     * the action is held: loading is shown for the card's AID and the action is stored for
     * handleCardResult, which runs it or shows a status dialog. Once a result has set pending
     * true, the action runs immediately. Null actions are dropped.
     */
    private void runWhenAllowed(PendingAction action) {
        if (action == null) {
            return;
        }
        if (isRefreshAllowed()) {
            fragment.showLoading(cardInfo.getAid());
            // Only one action is held; a second click before the result replaces the first.
            setRefreshListener(action);
        } else {
            action.execute();
        }
    }

    /**
     * Opens the purchase-record page with request code 7, carrying the fragment arguments plus the
     * card; the cast requires cardInfo to be a PayableCardInfo.
     */
    private void openTradeRecord() {
        Map<String, String> params = new HashMap<>();
        params.put("card_type", cardInfo.mCardType);
        AnalyticsTracker.getInstance().trackEvent("common", String.format("click_purchase_record_%s", "ALL"), params);
        Intent intent = new Intent(context, CardPurchaseRecordActivity.class);
        // Pass if there is order that can be recharge
        if (((PayableCardInfo) cardInfo).getRechargeableOrderList().size() > 0) {
            intent.putExtra("record_type", "recharge");
        }
        attachCardExtras(intent);
        fragment.startActivityForResult(intent, 7);

        OneTrackHelper.EventParams params1 = new OneTrackHelper.EventParams();
        params1.putParam("tsm_clickId", "tradeRecord")
                .putParam("tsm_cardType",
                        cardInfo == null ? "null" : cardInfo.mCardType)
                .putParam("tsm_cardName",
                        cardInfo == null ? "null" : cardInfo.mCardName)
                .putParam("tsm_screenName", "cardDetail");
        OneTrackHelper.track("tsm_pageClick", params1);
    }

    /**
     * Without network only an alert is shown. Otherwise the version-control query starts, and its
     * result reaches onProtocolQueryFailed or onProtocolQuerySucceeded through the observers
     * registered in bind. Analytics are sent in both cases.
     */
    private void rechargeNow() {
        if (!NetworkUtils.isNetworkAvailable(fragment.getActivity())) {
            new AlertDialog.Builder(fragment.getActivity())
                    .setMessage(R.string.error_network)
                    .setPositiveButton(R.string.confirm, null)
                    .create().show();
        } else {
            fragment.showErrorDialog(R.string.loading);
            queryViewModel.queryVersionControl(cardInfo.mCardType, CardOperation.RECHARGE);
        }

        Map<String, String> params = new HashMap<>();
        params.put("card_type", cardInfo.mCardType);
        AnalyticsTracker.getInstance().trackEvent("transit", "recharge_now_card_type", params);
        OneTrackHelper.EventParams params1 = new OneTrackHelper.EventParams();
        params1.putParam("tsm_clickId", "rechargeNow")
                .putParam("tsm_cardType", cardInfo.mCardType)
                .putParam("tsm_cardName", cardInfo.mCardName)
                .putParam("tsm_screenName", "cardDetail");
        OneTrackHelper.track("tsm_pageClick", params1);
    }

    private void disableRefresh() {
        refreshView.setEnabled(false);
    }

    /**
     * The indicator style is reapplied on each call; the click lambda captures this list, so
     * clicks index into the items currently shown.
     */
    private void showBannerList(List<BannerRequest.BannerItem> bannerItems) {
        bannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
        bannerView.scrollIndicator(R.dimen.banner_indicator_bar_item_dimen, 0);
        if (CollectionUtils.isListEmpty(bannerItems)) {
            bannerView.setVisibility(GONE);
        } else {
            bannerView.setVisibility(VISIBLE);
            bannerView.setDataWithClickListener(position -> onBannerClicked(bannerItems, position), bannerItems);
        }
    }

    /**
     * An empty list only logs and returns, leaving the grid's visibility as it was; otherwise the
     * adapter is filled and the grid is shown.
     */
    private void loadProblemList() {
        problemList = configInfo.getProblemList("TRAFFIC_CARD_COMMON_PROBLEM");
        if (CollectionUtils.isListEmpty(problemList)) {
            Logger.info("card problem list is empty ");
            return;
        }
        problemAdapter.setItems(problemList);
        commonProblemList.setVisibility(VISIBLE);
    }

    public IssuedTransCardDetailOptionView(Context context) {
        this(context, null);
    }

    public IssuedTransCardDetailOptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here; context is kept for strings, intents and preferences.
     */
    public IssuedTransCardDetailOptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Copies the fragment arguments into a new Bundle so that adding card_info leaves the
     * fragment's own arguments unchanged; with no arguments it starts from an empty bundle.
     */
    private void attachCardExtras(Intent intent) {
        Bundle cardBundle = fragment.getArguments();
        Bundle bundle = cardBundle == null ? new Bundle() : new Bundle(cardBundle);
        bundle.putParcelable("card_info", cardInfo);
        // Logs -1 when the card has no trade log list.
        Logger.debug("Detail mTradeLogs:" + (cardInfo.mTradeLogs == null ? -1 : cardInfo.mTradeLogs.size()));
        intent.putExtras(bundle);
    }

    /**
     * Runs on the executor thread through RefreshTask. An inactive or missing fragment yields a
     * ServiceResult with code -1 that still carries the card; handleCardResult drops it if the
     * fragment is still inactive when it arrives.
     */
    private void postCardInfo() {
        ServiceResult serviceResult;
        if (fragment != null && fragment.isFragmentActive()) {
            serviceResult = fragment.queryCardDetail(cardInfo);
        } else {
            serviceResult = new ServiceResult(-1, cardInfo);
        }

        // The field is read once into a local because release can null it from the main thread; a
        // null handler means the view was released, and the result is dropped.
        Handler handler = uiHandler;
        if (handler != null) {
            handler.obtainMessage(10, serviceResult).sendToTarget();
        }
    }

    /**
     * Redraws from this.cardInfo, which must be a PayableCardInfo. Pending uncompleted business
     * replaces the recharge, trade-log and more rows with the status area. Otherwise the status
     * area is hidden and the balance, order count and top-up or refresh button are set.
     */
    private void updateCardView() {
        if (((PayableCardInfo) cardInfo).isHasUncompletedBusiness()) {
            rechargeLayout.setVisibility(GONE);
            tradeLogItem.setVisibility(GONE);
            moreOperationItem.setVisibility(GONE);
            updateUncompletedBusiness();
        } else {
            statusLayout.setVisibility(GONE);

            rechargeLayout.setVisibility(VISIBLE);
            tradeLogItem.setVisibility(VISIBLE);
            moreOperationItem.setVisibility(VISIBLE);

            // A valid balance on an active card clears the shown-tip flag for its card type, so
            // showStatusDialog's tip can appear again if the card later turns inactive.
            if (cardInfo.isBalanceValid() && cardInfo.isCardActive()) {
                // reset invalid tips flag
                PreferenceUtils.putBoolean(context, String.format("key_trans_invalid_tips_shown_%s", cardInfo.mCardType), false);
                invalidBalanceView.setVisibility(GONE);
                cardBalanceText.setVisibility(VISIBLE);
                cardBalanceText.setText(ViewUtils.formatBalanceText(context, R.string.card_balance_format, cardInfo.mCardBalance));
                List<OrderInfo> orderInfos = ((PayableCardInfo) cardInfo).getRechargeableOrderList();
                // A positive count of rechargeable orders goes on the trade-log row; e.g. 2 orders
                // gives the unfinished-order text with 2, in the unfinished colour.
                if (orderInfos.size() > 0) {
                    tradeLogItem.setValue(getResources().getString(R.string.card_detail_unfinish_order, orderInfos.size()));
                    tradeLogItem.setValueColor(R.color.unfinished_order_color);
                } else {
                    tradeLogItem.setValue("");
                }
            } else {
                invalidBalanceView.setVisibility(VISIBLE);
                cardBalanceText.setVisibility(GONE);
                tradeLogItem.setValue("");
            }

            // Top-up starts disabled and refresh follows isRefreshAllowed. Top-up wins when the
            // card is active or its type allows recharge on an invalid date. Otherwise refresh is
            // shown only while pending is false; once a result has set pending true, neither
            // branch runs, visibility stays as it was and top-up stays disabled.
            topUpView.setEnabled(false);
            refreshView.setEnabled(isRefreshAllowed());
            CardConfigManager.CardConfig cardConfig = CardConfigManager.getInstance().getCardConfigByType(cardInfo.getCardType());
            if (cardInfo.isCardActive()
                    || (cardConfig != null && cardConfig.isSupportRechargeOnInvalidDate())) {
                topUpView.setEnabled(true);
                topUpView.setVisibility(VISIBLE);
                refreshView.setVisibility(GONE);
            } else if (isRefreshAllowed()) {
                topUpView.setVisibility(GONE);
                refreshView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Opened from the status retry view for an issue or transfer-in that is in progress; request
     * code 4.
     */
    private void openCardIntro() {
        Intent intent = new Intent(context, CardIntroActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("card_info", cardInfo);
        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, 4);
    }

    private void openTransferOut() {
        Intent intent = new Intent(getContext(), TransferOutIntroActivity.class);
        intent.putExtra("card_info", cardInfo);
        fragment.startActivityForResult(intent, 5);
    }

    /**
     * Only this path sets the auto-return flag; it is used when the pending business came from a
     * return.
     */
    private void openReturnCard() {
        Intent intent = new Intent(getContext(), ReturnCardActivity.class);
        intent.putExtra("card_info", cardInfo);
        intent.putExtra("return_card_auto_return", true);
        fragment.startActivityForResult(intent, 6);
    }

    /**
     * Without network only an alert is shown. With network but no config yet, an alert offers a
     * retry that re-queries config and reloads banners; the settings page opens only once
     * configInfo is set. The click is tracked in all three cases.
     */
    private void openMoreSettings() {
        if (NetworkUtils.isNetworkAvailable(fragment.getActivity())) {
            if (configInfo == null) {
                new AlertDialog.Builder(fragment.getActivity())
                        .setMessage(TextUtils.isEmpty(errorMessage) ? getResources().getString(R.string.error_network) : errorMessage)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                configViewModel.queryConfig(cardInfo);
                                //reload banner
                                bannerViewModel.loadBanner(cardInfo, "ISSUED_TRANS_CARD_LIST_BANNER_KEY");
                            }
                        })
                        .create().show();
                return;
            } else {
                Intent intent = new Intent(context, MoreSettingsPreferenceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("card_info", cardInfo);
                // Passes the support phone, whether transfer is enabled for this card type and, if
                // the config has it, the footer app info.
                bundle.putString("customer_service_phone", configInfo.getInfo("CUSTOMER_SERVICE_PHONE", String.class));
                bundle.putBoolean("feature_transfer", configInfo.getSupportFeature("SWITCH_TRANSFER", cardInfo.mCardType));
                ConfigInfo.CardAppInfo appInfo = configInfo.getCardAppInfo("DETAIL_FOOTER_INFO");
                if (appInfo != null) {
                    bundle.putParcelable("card_app_info", appInfo);
                }
                intent.putExtras(bundle);
                fragment.startActivityForResult(intent, 3);
            }
        } else {
            new AlertDialog.Builder(fragment.getActivity())
                    .setMessage(R.string.error_network)
                    .setPositiveButton(R.string.confirm, null)
                    .create().show();
        }
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_clickId", "more")
                .putParam("tsm_cardType", cardInfo == null ? "null" : cardInfo.mCardType)
                .putParam("tsm_cardName", cardInfo == null ? "null" : cardInfo.mCardName)
                .putParam("tsm_screenName", "cardDetail");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    /**
     * Link type 0 opens a hybrid page titled with the problem text. Type 1 parses the link as an
     * intent URI, adds the card and starts it with request code 9; a bad URI or a missing target
     * activity is logged instead of thrown. Other types are only logged.
     */
    private void handleProblemLink(ConfigInfo.TrafficCardProblemInfo info) {
        switch (info.mLinkType) {
            case 0:
                NextPayNavigator.openHybrid(fragment, info.mLink, info.mContent);
                break;
            case 1:
                try {
                    Intent intent = Intent.parseUri(info.mLink, 0);
                    intent.putExtra("card_info", cardInfo);
                    fragment.startActivityForResult(intent, 9);
                } catch (URISyntaxException e) {
                    Logger.error("URISyntaxException ", e);
                } catch (ActivityNotFoundException e) {
                    Logger.error("ActivityNotFoundException ", e);
                }
                break;
            default:
                Logger.info("invalid link type");
        }
    }

    /**
     * Shared end of the recharge flow, reached from a non-14 protocol failure, a protocol success
     * that needs no confirmation, or confirmAndRecharge; request code 1.
     */
    private void openRecharge() {
        Intent intent = new Intent(fragment.getActivity(), RechargeActivity.class);
        attachCardExtras(intent);
        fragment.startActivityForResult(intent, 1);
    }

    /**
     * Each accepted config replaces the previous one and refills the problem grid.
     */
    private void setConfigInfo(@NonNull ConfigInfo info) {
        configInfo = info;
        loadProblemList();
    }

    /**
     * The single click action waiting for the next card result; handleCardResult clears it at its
     * end, whether or not it ran.
     */
    private PendingAction refreshListener;

    private void setRefreshListener(PendingAction action) {
        refreshListener = action;
    }

    /**
     * Creates the AID's RefreshTask if needed, so a result for an AID that was never scheduled
     * still gets an entry.
     */
    private void setTaskFlag(String aid, boolean refreshPending) {
        RefreshTask task = getRefreshTask(aid);
        task.pending = refreshPending;
    }

    /**
     * Runs on the main thread. The result's first data element is taken as the card. For a
     * non-null card, loading is hidden for its AID and its task is marked pending true, which
     * makes later clicks run at once and disables refresh.
     */
    private void handleCardResult(ServiceResult serviceResult) {
        if (fragment == null || !fragment.isFragmentActive()) {
            return;
        }

        CardInfo cardInfo = (serviceResult != null && serviceResult.data != null && serviceResult.data.length > 0) ? (CardInfo) serviceResult.data[0] : null;
        if (cardInfo != null) {
            fragment.hideLoading(cardInfo.getAid());
            setTaskFlag(cardInfo.mAid, true);
        }
        // Results for another card, or with no card, stop here after the flag update; matching
        // uses CardInfo's equals. The view is redrawn from this.cardInfo, not from the returned
        // object.
        if (!this.cardInfo.equals(cardInfo)) {
            return;
        }
        if (serviceResult.isSuccess()) {
            updateCardView();
            // An active card runs the deferred action; an inactive one shows the status message
            // chosen by getCardStatusMessageRes. A failed query shows the negative-status message.
            if (this.cardInfo.isCardActive()) {
                if (refreshListener != null) {
                    refreshListener.execute();
                }
            } else {
                showStatusDialog(getCardStatusMessageRes(this.cardInfo), refreshListener);
            }
        } else {
            showStatusDialog(R.string.alert_msg_card_status_negative, refreshListener);
        }
        refreshListener = null;
    }

    /**
     * Shown only for the fragment's current card; the shown flag is stored per card type when the
     * user taps the button.
     */
    private void showStatusDialog(@StringRes int messageRes, PendingAction action) {
        if (!fragment.isCurrentCard(cardInfo)) {
            return;
        }
        String tipsShownKey = String.format("key_trans_invalid_tips_shown_%s", cardInfo.mCardType);
        // skip the tips if they were already shown for a card that was inactive on bind
        if (!cardActive && PreferenceUtils.getBoolean(context, tipsShownKey, false) && action != null) {
            action.execute();
            return;
        }
        // When the dialog is shown, the action passed in is not run; it runs only on the skip path
        // above.
        AlertDialogFragment dialog = new AlertDialogFragment.Builder(1)
                .setTitle(context.getString(R.string.alert_tips))
                .setMessage(context.getString(messageRes))
                .build();
        dialog.setPositiveButtonText(context.getString(R.string.alert_button_roger), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                PreferenceUtils.putBoolean(context, tipsShownKey, true);
            }
        });
        dialog.show(fragment.getFragmentManager(), null);
    }

    /**
     * With no business object, the status area keeps its previous visibility.
     */
    private void updateUncompletedBusiness() {
        UncompletedBusiness uncompletedBusiness = ((PayableCardInfo) cardInfo).getUncompletedBusiness();
        if (uncompletedBusiness == null) {
            return;
        }
        statusLayout.setVisibility(VISIBLE);
        statusTitleText.setText(uncompletedBusiness.getBusinessStatusDesc());
        // The user-id mismatch text takes priority over the other description; the tips view is
        // made visible when text exists and is not hidden here otherwise.
        String statusTips = uncompletedBusiness.getUserIdMismatchDesc();
        if (TextUtils.isEmpty(statusTips)) {
            statusTips = uncompletedBusiness.getBusinessStatusOtherDesc();
        }
        if (!TextUtils.isEmpty(statusTips)) {
            statusTipsText.setVisibility(VISIBLE);
            statusTipsText.setText(statusTips);
        }

        // Retry is offered only for business held in the wallet with no user mismatch; its
        // listener is a plain OnClickListener, not the debounced one.
        if (uncompletedBusiness.isInWalletBusiness() && TextUtils.isEmpty(uncompletedBusiness.getUserIdMismatchDesc())) {
            statusRetryView.setVisibility(VISIBLE);
            statusRetryView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (uncompletedBusiness.isIssueOrTransferIn()) {
                        openCardIntro();
                    } else if (uncompletedBusiness.isRefundOrTransferOut()) {
                        // A refund or transfer-out whose source is RETURN goes to return-card and
                        // any other source goes to transfer-out; business of neither kind does
                        // nothing on click.
                        if (TextUtils.equals("RETURN", uncompletedBusiness.getReturnSource())) {
                            openReturnCard();
                        } else {
                            openTransferOut();
                        }
                    }
                }
            });
        }
    }

    /**
     * The footer argument is not used. Each ViewModel comes from the fragment's provider and is
     * observed once per view. Later binds reuse these observers and only issue new queries, whose
     * callbacks act on whichever card is bound when they arrive.
     */
    public void bind(@NonNull CardInfo info, @NonNull IssuedTransCardListFragment fragment, View footer) {
        cardInfo = info;
        this.fragment = fragment;
        cardActive = cardInfo.isCardActive();
        updateCardView();

        if (configViewModel == null) {
            configViewModel = new ViewModelProvider(fragment).get(ConfigViewModel.class);
            configViewModel.getConfigLiveData().observe(fragment, this::handleConfigResult);
        }
        configViewModel.queryConfig(info);

        if (bannerViewModel == null) {
            bannerViewModel = new ViewModelProvider(fragment).get(BannerViewModel.class);
            bannerViewModel.getBannerLiveData().observe(fragment, this::updateBanners);
        }
        bannerViewModel.loadBannerWithCallback(cardInfo, "ISSUED_TRANS_CARD_LIST_BANNER_KEY", bannerView.getItemPreLoader());

        if (queryViewModel == null) {
            queryViewModel = new ViewModelProvider(fragment).get(VersionControlViewModel.class);
            queryViewModel.getResultCodeLiveData().observe(fragment, this::onProtocolQueryFailed);
            queryViewModel.getVersionControlLiveData().observe(fragment, this::onProtocolQuerySucceeded);
        }
    }

    /**
     * Looks up every child view and wires the shared debounced listener to the more, top-up,
     * trade-log and refresh views. Problems are shown in a 3-column grid spaced by the recharge
     * fee list dimensions.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bannerView = findViewById(R.id.card_detail_banner);
        rechargeLayout = findViewById(R.id.layout_recharge);
        statusLayout = findViewById(R.id.layout_status);
        tradeLogItem = (SingleLineItemView) findViewById(R.id.linear_trade_log);
        moreOperationItem = (SingleLineItemView) findViewById(R.id.linear_more_operation);
        moreOperationItem.setOnClickListener(clickListener);
        topUpView = findViewById(R.id.tv_top_up);
        topUpView.setOnClickListener(clickListener);
        tradeLogItem.setOnClickListener(clickListener);
        commonProblemList = findViewById(R.id.card_common_problem_list);
        ViewUtils.setForceDarkAllowed(commonProblemList, false);
        problemAdapter = new TrafficCardProblemAdapter();
        problemAdapter.setOnItemClickListener(info -> onProblemClicked(info));
        commonProblemList.setAdapter(problemAdapter);
        commonProblemList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        commonProblemList.addItemDecoration(new GridSpacingItemDecoration(
                (int) getResources().getDimension(R.dimen.nextpay_card_recharge_fee_list_horizontal_spacing),
                (int) getResources().getDimension(R.dimen.nextpay_card_recharge_fee_list_vertical_spacing)));
        cardBalanceText = findViewById(R.id.tv_card_balance);
        statusTitleText = findViewById(R.id.layout_status_title);
        statusTipsText = findViewById(R.id.layout_status_tips);
        statusRetryView = findViewById(R.id.layout_status_retry);
        invalidBalanceView = findViewById(R.id.tv_card_invalid_balance);
        refreshView = findViewById(R.id.tv_refresh);
        refreshView.setOnClickListener(clickListener);
    }

    /**
     * Any status not listed keeps the generic invalid message; start-date and end-date errors
     * share one message.
     */
    private int getCardStatusMessageRes(CardInfo cardInfo) {
        int resId = R.string.alert_msg_card_status_invalid;
        switch (cardInfo.getCardStatus()) {
            case NEGATIVE:
                resId = R.string.alert_msg_card_status_negative;
                break;
            case IN_BLACKLIST:
                resId = R.string.alert_msg_card_status_inblacklist;
                break;
            case DATA_ILLEGAL:
                resId = R.string.alert_msg_card_status_data_illegal;
                break;
            case START_DATE_INVALID:
            case END_DATE_INVALID:
                resId = R.string.alert_msg_card_status_date_invalid;
                break;
        }
        return resId;
    }

    /**
     * One task per AID. The view is held weakly so that a task queued on an executor does not keep
     * a detached view alive. The Runnable is created once so scheduleRefresh can find it in the
     * executor queue by identity.
     */
    private static class RefreshTask {
        final WeakReference<IssuedTransCardDetailOptionView> viewRef;
        private final Runnable task;
        /**
         * Set true when a result for this AID reaches handleCardResult, and reset to false by
         * scheduleRefresh; while false, clicks wait for the result.
         */
        private Boolean pending;

        public RefreshTask(IssuedTransCardDetailOptionView view) {
            viewRef = new WeakReference<>(view);
            task = new Runnable() {
                @Override
                public void run() {
                    runTask();
                }
            };
            pending = false;
        }

        private void runTask() {
            IssuedTransCardDetailOptionView view = viewRef.get();
            if (view == null) {
                return;
            }
            view.postCardInfo();
        }
    }

    /**
     * Keyed by AID; entries are created lazily and never removed here.
     */
    private final Map<String, RefreshTask> refreshTasks = new HashMap<>();

    private RefreshTask getRefreshTask(String key) {
        RefreshTask task = refreshTasks.get(key);
        if (task == null) {
            task = new RefreshTask(this);
            refreshTasks.put(key, task);
        }
        return task;
    }

    /**
     * True until a result has arrived since the last scheduleRefresh for the bound card's AID.
     */
    private boolean isRefreshAllowed() {
        return !getRefreshTask(cardInfo.mAid).pending;
    }

    /**
     * Success takes the first data element as ConfigInfo and ignores it if it has no config map or
     * the fragment is inactive. Failure keeps the message for openMoreSettings and leaves
     * configInfo unchanged.
     */
    private void handleConfigResult(ServiceResult result) {
        if (result.isSuccess()) {
            ConfigInfo info = (ConfigInfo) result.data[0];
            if (info.getConfigMap() == null || !fragment.isFragmentActive()) {
                return;
            }
            setConfigInfo(info);
        } else {
            errorMessage = result.message;
        }
    }

    /**
     * Skips submission while this AID's runnable is still waiting in the executor queue; a task
     * that is already running has left the queue, so it can be submitted again. A shut-down
     * executor is left alone, and pending is reset only when the task is actually submitted.
     */
    public void scheduleRefresh(ThreadPoolExecutor executor) {
        BlockingQueue<Runnable> queue = executor.getQueue();
        RefreshTask task = getRefreshTask(cardInfo.getAid());
        if (queue.contains(task.task)) {
            return;
        }
        if (!executor.isShutdown()) {
            task.pending = false;
            executor.execute(task.task);
        }
    }

    /**
     * Drops queued results and nulls the handler, after which postCardInfo discards every later
     * result; the view cannot receive results again.
     */
    public void release() {
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
    }

    /**
     * If a protocol result is held, saves its id for this card type so that
     * onProtocolQuerySucceeded skips the page for that id next time, then opens recharge.
     */
    public void confirmAndRecharge() {
        if (versionControlInfo != null) {
            CardUpdateManager.saveConfirmedVersionId(context, cardInfo.mCardType, versionControlInfo.mVersionControlId);
        }
        openRecharge();
    }
}
