package app.card;

import android.animation.Animator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.AddAccountCallback;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.SelectCardResult;
import com.miui.dalmedor.entity.SwipeCardPageResourcesInfo;
import com.miui.dalmedor.entity.SwipingCardList;
import com.miui.dalmedor.ixrofen.IxroFenInfo;
import com.miui.dalmedor.ui.SwitchCardBaseFragment;
import com.miui.dalmedor.ui.quick.CardStackAdapter;
import com.miui.dalmedor.ui.quick.CardStackLayout;
import com.miui.dalmedor.ui.quick.NoCardDialogFragment;
import com.miui.dalmedor.ui.quick.SwitchCardPageMode;
import com.miui.dalmedor.ui.widget.SlideView;
import com.miui.dalmedor.ui.widget.SwipeCardResourcesView;
import com.miui.dalmedor.ui.widget.SwitchCardQRView;
import com.miui.dalmedor.ui.widget.TradingRecordDetailView;
import com.miui.dalmedor.ui.widget.VibrationHelper;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.util.IntentSendUtils;
import com.miui.dalmedor.util.KeyguardUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.RingtoneUtils;
import com.miui.dalmedor.util.SwipeCardResourcesHelper;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.tsmclient.aipick.SmartSelectCardCommunicateUtil;
import com.miui.tsmclient.entity.BankCardTradingRecord;
import com.miui.tsmclient.presenter.CardManagePresenter;
import com.miui.tsmclient.presenter.CardManageView;
import com.miui.tsmclient.ui.quick.CardItem;
import com.miui.tsmclient.ui.quick.QRCodeViewProvider;
import com.miui.tsmclient.ui.quick.SwipeCardList;
import com.miui.tsmclient.util.AppUtils;

import java.util.List;

import miuix.appcompat.app.AlertDialog;
import mvp.BasePresenter;
import tracking.OneTrackHelper;

/**
 * The card page for phones with NFC: the stack of the cards on the secure element (and QR bank
 * cards), the card chosen in front is activated for the reader's field, and the result of a tap
 * (an HCI event brought in by a new intent) is shown on the front card before the page closes.
 */
public class SwitchCardFragment extends SwitchCardBaseFragment implements CardManageView {
    /** Message 1: the result of a tap has been shown long enough. */
    private static final int MSG_RESULT_SHOWN = 1;
    private static final int REQUEST_SCANNER = 101;
    private static final long RESULT_SHOW_MILLIS = 3000L;
    private static final long RESULT_SHOW_MILLIS_STAY = 10000L;

    final Handler handler = new FragmentHandler();
    Context context;

    private SwitchCardPageMode pageMode = new SwitchCardPageMode();
    private SelectCardResult selectCardResult;
    private SwipingCardList swipingCardList;
    private final SwipeCardList cardList = new SwipeCardList("", false, false);
    private CardStackLayout cardStackLayout;
    private CardStackAdapter cardStackAdapter;
    private SwipeCardResourcesView swipeCardResourcesView;
    private ViewStub qrTradingRecordViewStub;
    private TextView bulletinView;
    private TextView noticeView;
    private QRCodeViewProvider qrViewProvider;
    private AlertDialog checkDialog;
    private VibrationHelper vibrationHelper;
    private CardInfo activatedCard;
    private boolean layoutSuppressed;
    private boolean resultShowing;

    @Override
    protected BasePresenter createPresenter() {
        return new CardManagePresenter();
    }

    private CardManagePresenter presenter() {
        return (CardManagePresenter) getPresenter();
    }

    @Override
    protected boolean shouldCheckAccount() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = mAppContext;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.switch_card_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cardStackLayout = view.findViewById(R.id.content);
        cardStackAdapter = new CardStackAdapter(context, cardList);
        cardStackAdapter.setDefaultCardChangedListener(stackListener);
        cardStackLayout.setAdapter(cardStackAdapter);
        swipeCardResourcesView = view.findViewById(R.id.swipe_card_res_view);
        swipeCardResourcesView.setOnItemClickListener((data, clickView, clickId) ->
                KeyguardUtils.dismissKeyguard(getActivity(), new SwipeBannerCallback(this, data)));
        qrTradingRecordViewStub = view.findViewById(R.id.qr_trading_record_view_stub);
        bulletinView = view.findViewById(R.id.bulletin);
        noticeView = view.findViewById(R.id.notice_text);
        SwitchCardQRView qrView = view.findViewById(R.id.switch_card_qr_view);
        qrViewProvider = new QRCodeViewProvider(getActivity(), qrView);
        view.findViewById(R.id.iv_open_scan).setOnClickListener(v ->
                KeyguardUtils.dismissKeyguard(getActivity(), new ScannerCheckCallback(this)));
    }

    /**
     * The cards are (re)loaded each time the page comes back: from the cache, which the presenter
     * builds first when it is not there yet.
     */
    @Override
    protected void onAccountVerified() {
        if (!resultShowing) {
            presenter().loadCardDataFromCache(getCacheLauncher());
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (qrViewProvider != null) {
            qrViewProvider.release();
        }
        if (vibrationHelper != null) {
            vibrationHelper.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void setEditMode(boolean editMode) {
        if (cardStackLayout != null) {
            cardStackLayout.setScreenTouchable(editMode && !resultShowing);
        }
    }

    @Override
    public void setPageMode(SwitchCardPageMode mode) {
        if (mode != null) {
            pageMode = mode;
        }
    }

    /**
     * A new intent carries either the result of a tap ("extra_hci_event_info") or the card the
     * smart selection picked; anything else reloads the stack for the new page mode.
     */
    @Override
    public void onNewIntentCompat(Intent intent) {
        if (intent == null) {
            return;
        }
        IxroFenInfo info = intent.getParcelableExtra("extra_hci_event_info");
        if (info != null) {
            onIxroFenReceived(info);
            return;
        }
        SmartSelectCardCommunicateUtil.dispatchSelectCardResult(intent, result -> selectCardResult = result);
        if (!resultShowing && swipingCardList != null) {
            onCardListLoaded(swipingCardList);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (cardList.isEmpty() || resultShowing) {
            finishAttachedActivity(getActivity());
        } else {
            cardStackLayout.animateOutCards(() -> finishAttachedActivity(getActivity()));
        }
        return true;
    }

    @Override
    protected void handleFragmentMessage(Message msg, FragmentActivity activity) {
        super.handleFragmentMessage(msg, activity);
        if (msg.what == MSG_RESULT_SHOWN) {
            if (pageMode.isAutoFinish()) {
                finishAttachedActivity(activity);
            } else {
                resultShowing = false;
                cardStackLayout.setScreenTouchable(true);
                cardStackLayout.getOrCreateTopView().hideFooterView();
            }
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SCANNER) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                Intent intent = new Intent("com.miui.nextpay.action.SCAN_PAY");
                intent.setPackage("com.miui.nextpay");
                intent.putExtra("payString", data.getExtras().getString("result"));
                intent.putExtra("removeTaskForRootActivity", true);
                startActivitySafely(intent);
            }
            finishAttachedActivity(getActivity());
        } else {
            super.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onScreenLayoutChanged() {
        super.onScreenLayoutChanged();
        // The relayout this causes is not a result being shown.
        layoutSuppressed = true;
    }

    // ---- CardManageView ----

    /**
     * Builds the stack for the page mode: the card the mode names (or the reader's default card,
     * the last used one...) in front, then the others.
     */
    @Override
    public void onCardListLoaded(SwipingCardList list) {
        if (list == null || list.isEmpty()) {
            showErrorAction(CardManagePresenter.ERROR_ACTION_EMPTY_VIEW, "");
            return;
        }
        swipingCardList = list;
        cardList.clear();
        list.buildStackItemListByEventSource(cardList, pageMode, selectCardResult);
        cardStackAdapter.notifyDataSetChanged();
        SwipeCardResourcesHelper.getInstance().updateFromCardList(cardList);
        if (!cardList.isEmpty()) {
            cardStackLayout.setSelectedCard(0);
            onFrontCardChanged(0);
        }
        // A page opened by a tap's event shows the event once its cards are there.
        IxroFenInfo info = getArguments() == null ? null : getArguments().getParcelable("extra_hci_event_info");
        if (info != null && !resultShowing) {
            getArguments().remove("extra_hci_event_info");
            onIxroFenReceived(info);
        }
    }

    @Override
    public void onCardFaceUpdated(CardItem cardItem) {
        int position = cardList.indexOf(cardItem);
        if (position >= 0) {
            cardStackAdapter.notifyCardUpdated(position);
        }
    }

    @Override
    public void onCardArtUpdated(CardInfo cardInfo) {
        int position = cardList.getCardInfoPosition(cardInfo);
        if (position >= 0) {
            cardList.get(position).setCardInfo(cardInfo);
            cardStackAdapter.notifyCardUpdated(position);
        }
    }

    @Override
    public void showLoading() {
        showProgress();
    }

    @Override
    public void hideLoading() {
        hideProgress();
    }

    /**
     * What the page cannot show cards for: no account, NFC off or not routed to the secure
     * element, no network, or no card at all.
     */
    @Override
    public void showErrorAction(int action, String message) {
        if (!isFragmentActive()) {
            return;
        }
        switch (action) {
            case CardManagePresenter.ERROR_ACTION_ACCOUNT_VIEW:
            case CardManagePresenter.ERROR_ACTION_ACCOUNT_DIALOG:
                requireAccount(new AddAccountCallback(getActivity()) {
                    @Override
                    public void onSuccess(android.accounts.Account account) {
                        presenter().loadCardDataFromCache(getCacheLauncher());
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        finishActivityIfNeeded();
                    }
                });
                break;
            case CardManagePresenter.ERROR_ACTION_NFC_DISABLE_VIEW:
            case CardManagePresenter.ERROR_ACTION_NFC_DISABLE_DIALOG:
            case CardManagePresenter.ERROR_ACTION_ESE_DISABLE_VIEW:
            case CardManagePresenter.ERROR_ACTION_ESE_DISABLE_DIALOG:
                new AlertDialog.Builder(getActivity())
                        .setMessage(TextUtils.isEmpty(message) ? getString(R.string.nfc_off_hint) : message)
                        .setPositiveButton(R.string.alert_dialog_positive_text,
                                (dialog, which) -> startNfcSettings(this, getNfcSettingsIntent()))
                        .setNegativeButton(R.string.cancel, (dialog, which) -> finishAttachedActivity(getActivity()))
                        .setOnCancelListener(dialog -> finishAttachedActivity(getActivity()))
                        .show();
                break;
            case CardManagePresenter.ERROR_ACTION_NETWORK_DIALOG:
                Toast.makeText(context, R.string.no_network_error, Toast.LENGTH_SHORT).show();
                finishAttachedActivity(getActivity());
                break;
            case CardManagePresenter.ERROR_ACTION_EMPTY_VIEW:
            default:
                showNoCardDialog();
                break;
        }
    }

    @Override
    public void showBulletin(BankCardInfo bankCardInfo, BulletinResponseInfo.BulletinInfo bulletinInfo) {
        if (bulletinView == null) {
            return;
        }
        if (bulletinInfo == null || TextUtils.isEmpty(bulletinInfo.getTitle())) {
            bulletinView.setVisibility(View.GONE);
        } else {
            bulletinView.setText(bulletinInfo.getTitle());
            bulletinView.setVisibility(View.VISIBLE);
        }
    }

    // ---- the front card ----

    private final CardStackAdapter.DefaultCardChangedListener stackListener = new CardStackAdapter.DefaultCardChangedListener() {
        @Override
        public void onCardsCollapsed() {
            onFrontCardChanged(selectedPosition());
        }

        @Override
        public void onCardsDisplayed() {
            updateSwipeResourcesView(true);
        }

        @Override
        public void onCardsExpanded() {
        }

        @Override
        public void onCardsPoppedUp() {
            updateSwipeResourcesView(false);
            qrViewProvider.hideQrView();
        }

        @Override
        public void onDefaultCardChanged(int selectedPosition) {
            onFrontCardChanged(selectedPosition);
        }
    };

    private int selectedPosition() {
        int position = cardStackLayout.getSelectedCardPosition();
        return position < 0 ? 0 : position;
    }

    /**
     * The card in front is the one the reader gets: a secure-element card is activated, a QR bank
     * card shows its payment code. It is remembered as the last used card of its kind.
     */
    private void onFrontCardChanged(int position) {
        if (position < 0 || position >= cardList.size()) {
            return;
        }
        CardInfo cardInfo = cardList.get(position).getCardInfo();
        if (cardInfo == null) {
            return;
        }
        presenter().changeLastUsedCard(cardInfo);
        presenter().fetchBankBulletin(cardList.get(position));
        presenter().fetchCardInfoFromServer(cardList.get(position));
        if (cardInfo.isQrBankCard()) {
            qrViewProvider.showQrView(cardInfo, 0f);
            noticeView.setVisibility(View.GONE);
        } else {
            qrViewProvider.hideQrView();
            activateCard(cardInfo);
            noticeView.setText(R.string.tap_reader);
            noticeView.setVisibility(View.VISIBLE);
        }
        updateSwipeResourcesView(true);
    }

    private void activateCard(CardInfo cardInfo) {
        if (activatedCard != null && activatedCard.equals(cardInfo)) {
            return;
        }
        activatedCard = cardInfo;
        Intent activateIntent = new Intent("com.miui.dalmedor.action.CARD_ACTIVATE");
        activateIntent.setPackage(context.getPackageName());
        activateIntent.putExtra("card_info", cardInfo);
        activateIntent.putExtra("extra_time", System.currentTimeMillis());
        IntentSendUtils.startService(context, activateIntent);
    }

    private void updateSwipeResourcesView(boolean visible) {
        if (!visible || resultShowing || cardList.isEmpty() || !isFragmentActive()) {
            swipeCardResourcesView.setVisibility(View.GONE);
            return;
        }
        CardInfo cardInfo = cardList.get(Math.min(selectedPosition(), cardList.size() - 1)).getCardInfo();
        List<SwipeCardPageResourcesInfo> data = SwipeCardResourcesHelper.getInstance().getDataFromCache2(cardInfo);
        if (data == null || data.isEmpty()) {
            swipeCardResourcesView.setVisibility(View.GONE);
        } else {
            swipeCardResourcesView.setData(data);
            swipeCardResourcesView.setY(cardStackLayout.getTopCardContentBottomY()
                    + getResources().getDimension(R.dimen.switch_card_view_margin_bottom));
            swipeCardResourcesView.setVisibility(View.VISIBLE);
            CardBlurManager.getInstance().applyBalanceBackground(context, swipeCardResourcesView);
        }
    }

    // ---- the result of a tap ----

    /**
     * Shows the event on the front card's footer; once the footer is laid out, the result, sound
     * and vibration follow (SwitchCardFragment.LayoutChangeListener).
     */
    private void onIxroFenReceived(IxroFenInfo info) {
        Logger.log("SwitchCardFragment onReceiveIxroFen " + info.eventType + " aid:" + info.getAid());
        if (cardStackLayout == null) {
            return;
        }
        resultShowing = true;
        handler.removeMessages(MSG_RESULT_SHOWN);
        cardStackLayout.setScreenTouchable(false);
        updateSwipeResourcesView(false);
        if (info.eventType == IxroFenInfo.EventType.TransCard && info.isTradeSuccess()) {
            presenter().saveBalance(null, info.getAid(), info.balance);
            presenter().storeTradeAmount(info.getAid(), info.tradeAmount);
        }
        SlideView slideView = cardStackLayout.getOrCreateTopView();
        TextView titleView = slideView.findViewById(R.id.trade_status);
        TextView hintView = slideView.findViewById(R.id.trade_hint);
        titleView.setText(info.isTradeSuccess() ? R.string.qr_trade_successfully : R.string.qr_trade_failure);
        hintView.setText(info.getDesc());
        getTransAmountView(this).setText(info.hasAmount() ? info.getAmountText() : "");
        getAmountView(this).setText("");
        slideView.showFooterView(new LayoutChangeListener(this, info,
                slideView.findViewById(R.id.icon_note), titleView, hintView));
    }

    void finishAttachedActivity(FragmentActivity activity) {
        handler.removeCallbacksAndMessages(null);
        if (activity != null) {
            activity.finish();
        }
    }

    private void showNoCardDialog() {
        NoCardDialogFragment dialogFragment = new NoCardDialogFragment.NoCardDialogBuilder()
                .setTitleRes(-1)
                .setLogoRes(R.drawable.mipay_logo)
                .setSubTitleRes(R.string.no_bank_card_alert_sub_title)
                .setDescRes(-1)
                .setImageRes(R.drawable.bank_card_guide)
                .build();
        dialogFragment.setPositiveButton(R.string.open_now, (dialog, which) -> {
            NextPayNavigator.openHybrid(this, "", "noCard");
            finishAttachedActivity(getActivity());
        });
        dialogFragment.setNegativeButton(R.string.decide_later, (dialog, which) -> finishAttachedActivity(getActivity()));
        dialogFragment.setOnCancelListener(dialog -> finishAttachedActivity(getActivity()));
        if (isFragmentActive()) {
            DialogUtils.showDialogAllowingStateLoss(dialogFragment, getFragmentManager(), "miuix");
        }
    }

    private void startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e("SwitchCardFragment no activity for " + intent, e);
        }
    }

    boolean isStateValid() {
        return isFragmentActive();
    }

    Intent getNfcSettingsIntent() {
        return new Intent(Settings.ACTION_NFC_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    // ---- members the nested listener and callback classes reach ----

    static boolean isLayoutSuppressed(SwitchCardFragment fragment) {
        return fragment.layoutSuppressed;
    }

    static void setLayoutSuppressed(SwitchCardFragment fragment, boolean suppressed) {
        fragment.layoutSuppressed = suppressed;
    }

    /**
     * How long a result stays: a page opened to close by itself closes soon, otherwise the result
     * stays a while before the stack comes back.
     */
    static long getDelayMillis(SwitchCardFragment fragment) {
        return fragment.pageMode.isAutoFinish() ? RESULT_SHOW_MILLIS : RESULT_SHOW_MILLIS_STAY;
    }

    /**
     * The record of a QR payment below the front card; its button closes the page.
     */
    static void showQrRecord(SwitchCardFragment fragment, BankCardTradingRecord record) {
        if (record == null || fragment.qrTradingRecordViewStub == null
                || fragment.qrTradingRecordViewStub.getParent() == null) {
            return;
        }
        float top = fragment.cardStackLayout.getTopCardContentBottomY();
        fragment.cardStackLayout.hideUnselectedCards();
        TradingRecordDetailView detailView = (TradingRecordDetailView) fragment.qrTradingRecordViewStub.inflate();
        detailView.setY(top);
        detailView.post(() -> {
            ViewGroup parent = (ViewGroup) detailView.getParent();
            detailView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (parent.getHeight() - top)));
        });
        detailView.bindRecord(record);
        detailView.setButtonClickListener(v -> fragment.finishAttachedActivity(fragment.getActivity()));
    }

    static SlideView getSlideView(SwitchCardFragment fragment) {
        return fragment.cardStackLayout.getOrCreateTopView();
    }

    static View getTransactionView(SwitchCardFragment fragment) {
        return getSlideView(fragment).findViewById(R.id.transaction_layout);
    }

    static TextView getAmountView(SwitchCardFragment fragment) {
        return getSlideView(fragment).findViewById(R.id.tv_amount);
    }

    static View getDetailView(SwitchCardFragment fragment) {
        return getSlideView(fragment).findViewById(R.id.trade_detail);
    }

    /** The page's footer under the QR code, which a card's tap result hides. */
    static View getFooterView(SwitchCardFragment fragment) {
        return fragment.getView().findViewById(R.id.footer_icon_bar);
    }

    static TextView getTransAmountView(SwitchCardFragment fragment) {
        return getSlideView(fragment).findViewById(R.id.trans_amount);
    }

    static VibrationHelper getVibrationHelper(SwitchCardFragment fragment) {
        return fragment.vibrationHelper;
    }

    static void setVibrationHelper(SwitchCardFragment fragment, VibrationHelper helper) {
        fragment.vibrationHelper = helper;
    }

    /**
     * The scanner app, for a result (request 101); the page stays while it is in front.
     */
    static void launchScanner(SwitchCardFragment fragment) {
        Intent intent = new Intent("miui.intent.action.scanner");
        intent.putExtra("extra_intent_module_index", 0);
        intent.putExtra("isBackToThirdApp", true);
        intent.putExtra("miref", "dalmedor");
        intent.putExtra("fromApp", fragment.context.getPackageName());
        try {
            fragment.startActivityForResult(intent, REQUEST_SCANNER);
        } catch (ActivityNotFoundException e) {
            Logger.e("SwitchCardFragment scanner not found", e);
        }
    }

    static AlertDialog getCheckDialog(SwitchCardFragment fragment) {
        return fragment.checkDialog;
    }

    /**
     * Offers to install the scanner when it is missing.
     */
    static void createCheckDialog(SwitchCardFragment fragment) {
        fragment.checkDialog = new AlertDialog.Builder(fragment.getActivity())
                .setTitle(fragment.getString(R.string.scanner_alert_title))
                .setMessage(fragment.getString(R.string.scanner_alert_message))
                .setIcon(R.drawable.scanner_icon)
                .setPositiveButton(fragment.getString(R.string.yes),
                        (dialog, which) -> ViewUtil.openMarketDetails(fragment.context, "com.xiaomi.scanner"))
                .setNegativeButton(fragment.getString(R.string.no), null)
                .create();
    }

    static void startNfcSettings(SwitchCardFragment fragment, Intent intent) {
        fragment.startActivitySafely(intent);
        fragment.finishAttachedActivity(fragment.getActivity());
    }

    /**
     * A banner of the page: its web page, or the intent its action names (for a result when it
     * has a request code).
     */
    static void handleSwipeResource(SwitchCardFragment fragment, SwipeCardPageResourcesInfo info, String clickId,
                                    boolean finishAfter) {
        if (!TextUtils.isEmpty(info.getLinkUrl())) {
            NextPayNavigator.openHybrid(fragment, info.getLinkUrl(), clickId);
        } else {
            try {
                Intent intent = Intent.parseUri(info.getActionUrl(), Intent.URI_INTENT_SCHEME);
                Integer requestCode = info.getRequestCode();
                if (requestCode == null) {
                    fragment.startActivity(intent);
                } else {
                    fragment.startActivityForResult(intent, requestCode);
                }
            } catch (Exception e) {
                Logger.error("parseIntentFailed", e);
                return;
            }
        }
        if (finishAfter && requestCodeAbsent(info)) {
            fragment.finishAttachedActivity(fragment.getActivity());
        }
    }

    private static boolean requestCodeAbsent(SwipeCardPageResourcesInfo info) {
        return info.getRequestCode() == null;
    }

    static class LayoutChangeListener implements View.OnLayoutChangeListener {
        final SwitchCardFragment outer;
        final ImageView iconView;
        final TextView titleView;
        final TextView hintView;
        final IxroFenInfo info;

        LayoutChangeListener(SwitchCardFragment outer, IxroFenInfo info, ImageView iconView, TextView titleView, TextView hintView) {
            this.outer = outer;
            this.info = info;
            this.iconView = iconView;
            this.titleView = titleView;
            this.hintView = hintView;
        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The suppressed flag consumes exactly one layout pass and is then cleared, so the next
            // change is handled.
            if (SwitchCardFragment.isLayoutSuppressed(this.outer)) {
                SwitchCardFragment.setLayoutSuppressed(this.outer, false);
                return;
            }
            // When the bounds are unchanged, there is no animation, sound or vibration. Only DCEP
            // still schedules the result message.
            boolean noChange = oldLeft == left && oldRight == right && oldTop == top && oldBottom == bottom;
            if (noChange) {
                if (this.info.eventType == IxroFenInfo.EventType.DCEP) {
                    this.outer.handler.sendEmptyMessageDelayed(MSG_RESULT_SHOWN, SwitchCardFragment.getDelayMillis(this.outer));
                }
                return;
            }
            Logger.log("onReceiveIxroFen onLayoutChange left:" + left + " top:" + top + " right:" + right + " bottom:" + bottom
                    + " oldLeft:" + oldLeft + " lodTop:" + oldTop + " oldRight:" + oldRight + " oldBottom:" + oldBottom);
            if (this.info.eventType == IxroFenInfo.EventType.QRPay) {
                BankCardTradingRecord record = BankCardTradingRecord.fromJson(this.info.getData());
                boolean transactionSuccess = record != null && record.isTransactionSuccess();
                this.iconView.setImageResource(transactionSuccess ? R.drawable.icon_ok : R.drawable.icon_fail);
                this.titleView.setText(transactionSuccess ? R.string.qr_trade_successfully : R.string.qr_trade_failure);
                SwitchCardFragment.showQrRecord(this.outer, record);
            }
            // DCEP result not received yet: show the dealing state after a timeout
            if (this.info.eventType == IxroFenInfo.EventType.DCEP && this.info.mode == 1) {
                // Posted with the "DCEP_OVERTIME" token, so it can be removed by token before the 3 s
                // elapse.
                this.outer.handler.postDelayed(new DealingRunnable(this), "DCEP_OVERTIME", 3000L);
            }
            SwitchCardFragment.getSlideView(this.outer).fadeInFooterView(new AnimationEndListener(this));
            // QRPay keeps these views visible because they show the record set above.
            if (this.info.eventType != IxroFenInfo.EventType.QRPay) {
                SwitchCardFragment.getTransactionView(this.outer).setVisibility(View.GONE);
                SwitchCardFragment.getAmountView(this.outer).setVisibility(View.GONE);
                SwitchCardFragment.getDetailView(this.outer).setVisibility(View.GONE);
                // INVISIBLE keeps the footer's space, unlike GONE.
                SwitchCardFragment.getFooterView(this.outer).setVisibility(View.INVISIBLE);
            }
            // If no ringtone is returned, the event is silent.
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneUtils.getRingtone(this.outer.context, uri);
            if (ringtone != null) {
                ringtone.play();
            }
            // The vibration helper is created on first use and reused afterwards.
            if (SwitchCardFragment.getVibrationHelper(this.outer) == null) {
                SwitchCardFragment.setVibrationHelper(this.outer, new VibrationHelper(this.outer.context));
            }
            SwitchCardFragment.getVibrationHelper(this.outer).vibrate(1);
        }

        static class AnimationEndListener implements Animator.AnimatorListener {
            final LayoutChangeListener listener;

            AnimationEndListener(LayoutChangeListener listener) {
                this.listener = listener;
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The fragment may be gone when the slide animation ends. In that case nothing is
                // scheduled.
                boolean valid = ViewUtil.isActivityAlive(this.listener.outer);
                Logger.log("onReceiveIxroFen SlideView animation end, isFragmentValid:" + valid);
                if (!valid) {
                    return;
                }
                if (this.listener.info.eventType == IxroFenInfo.EventType.NonTransaction) {
                    this.listener.outer.handler.sendEmptyMessageDelayed(MSG_RESULT_SHOWN, SwitchCardFragment.getDelayMillis(this.listener.outer));
                } else {
                    // QRPay never schedules the result message here.
                    if (this.listener.info.eventType == IxroFenInfo.EventType.QRPay) {
                        return;
                    }
                    if (this.listener.info.isTradeSuccess()) {
                        // The balance line is shown only for a non-negative TransCard balance.
                        if (this.listener.info.eventType == IxroFenInfo.EventType.TransCard && this.listener.info.balance >= 0) {
                            SwitchCardFragment.getTransAmountView(this.listener.outer).setText(ViewUtils.getCardBalanceReminder(this.listener.outer.context, this.listener.info.balance));
                        }
                        // A pending DCEP result is handled by the delayed dealing runnable
                        if (this.listener.info.eventType == IxroFenInfo.EventType.DCEP && this.listener.info.mode == 1) {
                            return;
                        }
                        this.listener.outer.handler.sendEmptyMessageDelayed(MSG_RESULT_SHOWN, SwitchCardFragment.getDelayMillis(this.listener.outer));
                    } else if (this.listener.info.eventType == IxroFenInfo.EventType.DCEP) {
                        // Among failed events, only DCEP schedules the result message. The rest leave
                        // the result shown.
                        this.listener.outer.handler.sendEmptyMessageDelayed(MSG_RESULT_SHOWN, SwitchCardFragment.getDelayMillis(this.listener.outer));
                    }
                }
            }
        }

        /**
         * Moves the result view to the dealing state once the DCEP timeout has passed, then schedules
         * the result message like the other paths.
         */
        static class DealingRunnable implements Runnable {
            final LayoutChangeListener listener;

            DealingRunnable(LayoutChangeListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                this.listener.iconView.setImageResource(R.drawable.icon_ok);
                this.listener.titleView.setText(R.string.dcep_hci_trade_status_dealing);
                this.listener.hintView.setText(R.string.dcep_hci_tip_no_receipt);
                this.listener.outer.handler.sendEmptyMessageDelayed(MSG_RESULT_SHOWN, SwitchCardFragment.getDelayMillis(this.listener.outer));
            }
        }
    }

    static class ScannerCheckCallback implements KeyguardUtils.KeyguardDismissListener {
        final SwitchCardFragment outer;

        ScannerCheckCallback(SwitchCardFragment outer) {
            this.outer = outer;
        }

        @Override
        public void onDismissed() {
            // Launches the scanner when it is installed. Otherwise it shows a check dialog, which is
            // created once and shown only while the fragment state is valid.
            if (AppUtils.isPackageInstalled(this.outer.context, "com.xiaomi.scanner")) {
                SwitchCardFragment.launchScanner(this.outer);
            } else {
                if (SwitchCardFragment.getCheckDialog(this.outer) == null) {
                    SwitchCardFragment.createCheckDialog(this.outer);
                }
                if (this.outer.isStateValid()) {
                    SwitchCardFragment.getCheckDialog(this.outer).show();
                }
            }
        }

        @Override
        public void onDismissFailed() {
            SwitchCardFragment.startNfcSettings(this.outer, this.outer.getNfcSettingsIntent());
        }
    }

    /**
     * Runs after the keyguard outcome. On dismissal it opens the banner resource and tracks the click.
     * If dismissal fails, it opens the NFC settings instead.
     */
    static class SwipeBannerCallback implements KeyguardUtils.KeyguardDismissListener {
        final SwitchCardFragment outer;
        final SwipeCardPageResourcesInfo info;

        SwipeBannerCallback(SwitchCardFragment outer, SwipeCardPageResourcesInfo info) {
            this.outer = outer;
            this.info = info;
        }

        @Override
        public void onDismissed() {
            SwitchCardFragment.handleSwipeResource(this.outer, this.info, "", true);
            OneTrackHelper.EventParams event = new OneTrackHelper.EventParams();
            event.putParam("tsm_screenName", "nfcGuidance");
            event.putParam("tsm_clickId", "banner");
            event.putParam("tsm_bannerId", this.info.getTraceId());
            OneTrackHelper.track("tsm_switchClick", event);
        }

        @Override
        public void onDismissFailed() {
            SwitchCardFragment.startNfcSettings(this.outer, this.outer.getNfcSettingsIntent());
        }
    }
}
