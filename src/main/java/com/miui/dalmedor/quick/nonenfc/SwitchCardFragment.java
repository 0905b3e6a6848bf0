/*
 * Drives a card-switching payment page that can appear while the keyguard may still be locked. The
 * card stack is seeded from a saved config string and filled with cards loaded through
 * SwitchCardViewModel. Card events are posted back through that view model to the QR presenter and
 * the finger layer, which both observe it. Stack callbacks, fingerprint success, back presses and
 * NFC transaction broadcasts each become CardStateEvent posts, and they show or hide the swipe
 * resources view and move the finger layer beneath it. Actions that leave the page first dismiss
 * the keyguard through helper callbacks. The activity finishes on screen off, after leaving for
 * another screen, or 500 ms after a pause that no resume follows.
 */
package com.miui.dalmedor.quick.nonenfc;

import app.card.CardBlurManager;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.BankCardTradingRecord;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.entity.SwipeCardPageResourcesInfo;
import com.miui.dalmedor.ixrofen.IxroFenInfo;
import com.miui.dalmedor.ui.MiPayEntranceActivity;
import com.miui.dalmedor.ui.SwitchCardBaseFragment;
import com.miui.dalmedor.ui.bankcard.BankCardIntroGartazaAuthActivity;
import com.miui.dalmedor.ui.quick.CardStackAdapter;
import com.miui.dalmedor.ui.quick.CardStackLayout;
import com.miui.dalmedor.ui.quick.NoCardDialogFragment;
import com.miui.tsmclient.ui.quick.SwipeCardList;
import com.miui.dalmedor.ui.quick.SwitchCardPageMode;
import com.miui.dalmedor.ui.settings.UniSettingsActivity;
import com.miui.dalmedor.ui.widget.SlideView;
import com.miui.dalmedor.ui.widget.SwipeCardResourcesView;
import com.miui.dalmedor.ui.widget.SwitchCardQRView;
import com.miui.dalmedor.ui.widget.TradingRecordDetailView;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.util.KeyguardUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.RingtoneUtils;
import com.miui.dalmedor.util.SwipeCardResourcesHelper;
import com.miui.dalmedor.util.ViewAnimationHelper;
import tracking.OneTrackHelper;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.widget.PopupMenu;

import java.util.List;

public class SwitchCardFragment extends SwitchCardBaseFragment {

    /**
     * Scanning entrance display icon
     */
    private ImageView scanButtonIcon;

    /**
     * The stack layout that shows the cards.
     */
    private CardStackLayout cardStackLayout;

    /**
     * Adapter class of cardStackLayout
     */
    private CardStackAdapter cardStackAdapter;

    /**
     * Main container of bankCard
     */
    private SwipeCardList cardList;

    /**
     * Entry of setting
     */
    private View swipingSettingsView;
    /**
     * Built on the first settings click by PopupMenuClickListener and kept for reuse; onPause
     * dismisses it if it exists.
     */
    private PopupMenu popupMenu;

    /**
     * Fingerprint authentication layer
     */
    private SwitchCardFingerLayer fingerLayer;

    /**
     * Root layout of the page
     */
    private View switchCardPageLayout;

    /**
     * Presenter of the QR code card view
     */
    private SwitchCardQRPresenter qrPresenter;

    /**
     * Visible only while the selected card has cached resources; computeSwipeViewYPosition
     * measures from its bottom when it is visible.
     */
    private SwipeCardResourcesView swipeCardResourcesView;

    /**
     * ViewStub of trading record
     */
    private ViewStub qrTradingRecordViewStub;

    /**
     * Shares the card state with the other parts of the page.
     */
    private SwitchCardViewModel viewModel;

    /**
     * True by default and reset in onResume. It is set false just before this page starts another
     * screen itself (a resource action or the scanner), so the pause that follows does not
     * schedule finishing the activity.
     */
    private boolean finishOnPause = true;
    /**
     * Holds the delayed message 2 posted by onPause; onResume removes that message and
     * finishAttachedActivity removes all pending messages.
     */
    private final FragmentHandler handler = new FragmentHandler();
    private boolean evenForAccount;

    /**
     * A non-empty link URL opens the hybrid page with the click id. Otherwise the action URL is
     * parsed as an intent URI and started, for a result when the item carries a request code. A
     * parse or start failure is only logged.
     */
    private void onSwipeResourceClick(SwipeCardPageResourcesInfo data, View clickView, String clickId) {
        String linkUrl = data.getLinkUrl();
        if (TextUtils.isEmpty(linkUrl)) {
            try {
                Intent intent = Intent.parseUri(data.getActionUrl(), Intent.URI_INTENT_SCHEME);
                Integer reqCode = data.getRequestCode();
                // If parsing throws, this line is never reached and the flag stays true; if the
                // start itself throws, the flag stays false until the next onResume.
                finishOnPause = false;
                if (reqCode == null) {
                    startActivity(intent);
                } else {
                    startActivityForResult(intent, reqCode);
                }
            } catch (Exception e1) {
                Logger.error("parseIntentFailed", e1);
            }
        } else {
            NextPayNavigator.openHybrid(this, linkUrl, clickId);
        }
    }

    // finishes the attached activity when no resume event followed the pause in time
    @Override
    protected void handleFragmentMessage(Message msg, FragmentActivity fragmentActivity) {
        super.handleFragmentMessage(msg, fragmentActivity);
        // The base class sees every message first; only message 2, the delayed finish from
        // onPause, is handled here.
        if (msg.what == 2) {
            Logger.info("SwitchCardFragment will finish its attached activity because of no resume event");
            finishAttachedActivity(fragmentActivity);
        }
    }

    /**
     * Resets {@link #finishOnPause} and cancels a pending finish of the attached activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        finishOnPause = true;
        handler.removeMessages(2);
    }

    // Finishes the attached activity shortly after pausing, unless this page started another screen itself.
    @Override
    public void onPause() {
        super.onPause();
        if (finishOnPause) {
            // 500 ms grace period: a resume inside that window removes the message in onResume, so
            // the activity survives a short pause.
            handler.sendEmptyMessageDelayed(2, 500);
        }
        // Closes the popup menu if one was ever built; a later click shows the same instance
        // again.
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Still null if onViewCreated never ran.
        if (qrPresenter != null) {
            qrPresenter.release();
        }
        // Pairs with the registration on the same getActivity() in onCreate.
        getActivity().unregisterReceiver(nfcReceiver);
        super.onDestroy();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container does not apply the root's layout parameters.
        return inflater.inflate(R.layout.switch_card_page_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        switchCardPageLayout = view.findViewById(R.id.switch_card_page_fragment_layout);

        swipeCardResourcesView = (SwipeCardResourcesView) view.findViewById(R.id.swipe_card_res_view);
        swipeCardResourcesView.setOnItemClickListener((data, clickView, clickId) -> onSwipeResourceClick(data, clickView, clickId));

        cardStackLayout = (CardStackLayout) view.findViewById(R.id.content);
        // initialize the cardStackAdapter adaptor
        cardStackAdapter = new CardStackAdapter(mAppContext, cardList);
        cardStackAdapter.setDefaultCardChangedListener(cardStackListener);

        cardStackLayout.setAdapter(cardStackAdapter);

        // initialize the QR code card
        SwitchCardQRView switchCardQRView = (SwitchCardQRView) view.findViewById(R.id.switch_card_qr_view);
        qrPresenter = new SwitchCardQRPresenter(this, switchCardQRView);
        // The presenter, and the finger layer below, observe the view model, so the
        // CardStateEvents this fragment posts reach both.
        viewModel.observeCardState(qrPresenter);

        // settings entry that opens the popup menu
        swipingSettingsView = view.findViewById(R.id.swiping_settings);
        // The settings entry builds its popup menu on the first click and shows it on each click.
        swipingSettingsView.setOnClickListener(popupMenuClickListener);

        qrTradingRecordViewStub = (ViewStub) view.findViewById(R.id.qr_trading_record_view_stub);
        fingerLayer = (SwitchCardFingerLayer) view.findViewById(R.id.finger_layer);
        viewModel.observeCardState(fingerLayer);
        // Fingerprint success posts AUTHENTICATION_SUCCEEDED for the selected card and hides the
        // resources view.
        fingerLayer.setFingerAuthenticationListener(() -> onAuthenticationSucceeded());
        fingerLayer.setCountdownListener(new SwitchCardFingerLayer.CountdownListener() {
            @Override
            public void onCountdownTick(String formattedTime) {
                // Writes the formatted countdown into the message of the dialog under the "miuix"
                // tag. Nothing happens when there is no fragment manager or no such fragment, or
                // when its dialog is not an AlertDialog.
                Fragment shown = getFragmentManager() == null ? null : getFragmentManager().findFragmentByTag("miuix");
                if (shown instanceof DialogFragment) {
                    Dialog dialog = ((DialogFragment) shown).getDialog();
                    if (dialog instanceof AlertDialog) {
                        ((AlertDialog) dialog).setMessage(formattedTime);
                    }
                }
            }

            @Override
            public void onFinish() {
                finishAttachedActivity(getActivity());
            }
        });

        scanButtonIcon = (ImageView) view.findViewById(R.id.iv_open_scan);
        scanButtonIcon.setOnClickListener((View v) -> onOpenScanClick(v));
    }

    /**
     * No completion listener is given to the animation, so finishing is requested right away
     * rather than after the cards have left.
     */
    private void resetCardStack() {
        cardStackLayout.animateOutCards(null);
        updateSwipeResourcesView(false);
        finishAttachedActivity(getActivity());
    }

    private void onAuthenticationSucceeded() {
        dispatchCardState(getSelectedCardPosition(), SwitchCardViewModel.CardEventType.AUTHENTICATION_SUCCEEDED,
                computeSwipeViewYPosition());
        updateSwipeResourcesView(false);
    }

    @Override
    public boolean onBackPressed() {
        // With no cards there is no state to post, so back just finishes. Otherwise observers get
        // DO_BACK_PRESSED before the stack is reset and the page finishes. Returning true consumes
        // back in both cases.
        if (cardList.isEmpty()) {
            finishAttachedActivity(getActivity());
        } else {
            SwitchCardViewModel.CardStateEvent data = new SwitchCardViewModel.CardStateEvent();
            data.state = SwitchCardViewModel.CardEventType.DO_BACK_PRESSED;
            viewModel.postCardState(data);
            resetCardStack();
        }
        return true;
    }

    /**
     * Opens the scanner once the keyguard has been dismissed.
     */
    private void onOpenScanClick(View view) {
        // Cleared before the keyguard prompt, so pausing for the prompt or the scanner does not
        // schedule a finish.
        finishOnPause = false;
        KeyguardUtils.dismissKeyguard(getActivity(), new ScannerAuthCallback(this));
    }

    /**
     * Pop-up window item click listening method
     */
    void onPopupMenuItemSelected(MenuItem item) {
        // Each matched item tracks its click id, starts its screen as the root of a fresh task and
        // then finishes this page.
        Intent intent = new Intent();
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        String clickId = "";
        if (item.getItemId() == R.id.add_mipay_card) {
            clickId = "addBankCard";
            intent.setClass(getActivity(), MiPayEntranceActivity.class);
            QrBankCardInfo cardInfo = new QrBankCardInfo();
            // Adding a card passes a new, empty QrBankCardInfo as the "card_info" extra.
            intent.putExtra("card_info", cardInfo);
        } else if (item.getItemId() == R.id.setting) {
            clickId = "settings";
            intent.setClass(getActivity(), UniSettingsActivity.class);
        }

        eventParams.putParam("tsm_clickId", clickId);
        OneTrackHelper.track("tsm_switchClick", eventParams);

        intent.putExtra("extra_source_channel", "switchFragment");
        // NEW_TASK together with CLEAR_TASK clears any existing task of the target before it
        // starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("removeTaskForRootActivity", true);
        startActivity(intent);
        // finishAttachedActivity also clears the handler, so the delayed finish from the coming
        // pause cannot run again.
        finishAttachedActivity(getActivity());
    }

    /**
     * The listener of setting entrance button.
     */
    private View.OnClickListener popupMenuClickListener = new PopupMenuClickListener(this);

    /**
     * Accessors for the lazily built popup menu, used by PopupMenuClickListener in the same
     * package.
     */
    PopupMenu getPopupMenu() {
        return popupMenu;
    }

    void setPopupMenu(PopupMenu popupMenu) {
        this.popupMenu = popupMenu;
    }

    /**
     * Starts the scanner app for a result.
     */
    void startScannerApp() {
        // Request code 101 routes the scanner's answer back to handleActivityResult.
        Intent intent2 = new Intent("miui.intent.action.scanner");
        intent2.putExtra("extra_intent_module_index", 0);
        intent2.putExtra("isBackToThirdApp", true);
        intent2.putExtra("miref", "dalmedor");
        intent2.putExtra("fromApp", "com.miui.dalmedor");
        startActivityForResult(intent2, 101);
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_clickId", "scanner");
        OneTrackHelper.track("tsm_switchClick", eventParams);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the scanner app
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                // Only a RESULT_OK with extras forwards the "result" string as payString to the
                // SCAN_PAY action. A cancelled scan or one without extras forwards nothing, and
                // the page finishes in every case.
                if (data != null && data.getExtras() != null) {
                    Intent intent = new Intent("com.miui.nextpay.action.SCAN_PAY");
                    intent.setPackage("com.miui.nextpay");
                    String data1 = data.getExtras().getString("result");
                    intent.putExtra("payString", data1);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("removeTaskForRootActivity", true);
                    startActivity(intent);
                }
            }
            finishAttachedActivity(getActivity());
        } else {
            // Other request codes, such as those from resource items, go to the base class.
            super.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setPageMode(SwitchCardPageMode mode) {
        Logger.info("SwitchCardFragment switchCardPageMode: " + mode);
    }

    @Override
    protected boolean shouldCheckAccount() {
        // Opts this page out of the base class's account check.
        return false;
    }

    @Override
    public void onNewIntentCompat(Intent intent) {
        // A new intent re-posts DEFAULT_CARD_CHANGED only for a valid selection: -1, or an index
        // at or past the list size, is ignored.
        int selectedPosition = cardStackLayout.getSelectedCardPosition();
        if (selectedPosition >= 0 && selectedPosition < cardList.size()) {
            dispatchCardState(selectedPosition,
                    SwitchCardViewModel.CardEventType.DEFAULT_CARD_CHANGED,
                    computeSwipeViewYPosition());
        }
    }

    @Override
    protected void onAccountVerified() {
        // Binds with a null owner, unlike onCreate, which binds with this fragment.
        viewModel.bindCardList(null, cardInfoObserver);
    }

    @Override
    public void setEditMode(boolean editMode) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            evenForAccount = args.getBoolean("even_for_account");
        }

        // The view model is scoped to this fragment and bound to the card observer before the view
        // is created.
        viewModel = new ViewModelProvider(this).get(SwitchCardViewModel.class);
        viewModel.bindCardList(this, cardInfoObserver);

        KeyguardManager keyguardManager = (KeyguardManager) mAppContext.getSystemService(Context.KEYGUARD_SERVICE);
        String stringValue = PreferenceUtils.getStringValue(mAppContext, "pref_key_swipe_card_config", "");
        // The saved swipe config string (empty when unset), together with the keyguard's current
        // locked and secure flags, seeds the card list.
        cardList = new SwipeCardList(stringValue, keyguardManager.isKeyguardLocked(), keyguardManager.isKeyguardSecure());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction("com.android.nfc_extras.action.RF_FIELD_OFF_DETECTED");
        intentFilter.addAction("com.miui.nfc.action.TRANSACTION");
        intentFilter.addAction("com.miui.nfc.action.TRANSACTION_QR");
        // Priority 1000 places this receiver early among receivers of ordered broadcasts. The
        // receiver is exported, but senders must hold the TSM_GROUP permission.
        intentFilter.setPriority(1000);

        ContextCompat.registerReceiver(getActivity(), nfcReceiver, intentFilter,
                "com.miui.dalmedor.permission.TSM_GROUP", null,
                ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Forwards each received broadcast to onNfcBroadcast.
     */
    private BroadcastReceiver nfcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNfcBroadcast(intent);
        }
    };

    /**
     * Handles the NFC transaction broadcasts and the screen-off broadcast.
     */
    public void onNfcBroadcast(Intent intent) {
        if (null == intent)
            return;
        // A non-empty AID extra marks a transaction whatever the action, and it is checked before
        // screen off. Field-off or transaction broadcasts without an AID match neither branch and
        // do nothing.
        String reference_id = intent.getStringExtra("com.miui.nfc.extras.AID");

        if (!TextUtils.isEmpty(reference_id)) {
            Logger.info("referenceId = " + reference_id);
            // Each such event becomes a QRPay event carrying the raw tradingRecord extra, which
            // may be null.
            IxroFenInfo data = new IxroFenInfo(reference_id, IxroFenInfo.EventType.QRPay);
            String tradingRecord = intent.getStringExtra("tradingRecord");
            data.setTradingRecord(tradingRecord);
            onTradeResultReceived(data);
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            finishAttachedActivity(getActivity());
        }
    }

    /**
     * Handling qr code trading business
     */
    private void onTradeResultReceived(final IxroFenInfo ixroFenInfo) {
        if (ixroFenInfo == null) {
            return;
        }
        SwitchCardViewModel.CardStateEvent data = new SwitchCardViewModel.CardStateEvent();
        data.state = SwitchCardViewModel.CardEventType.RECEIVED_HCI_EVENT;
        // Observers get RECEIVED_HCI_EVENT, and the stack stops taking touches while the result is
        // shown.
        viewModel.postCardState(data);
        cardStackLayout.setScreenTouchable(false);

        final BankCardTradingRecord bankCardTradingRecord = BankCardTradingRecord.fromJson(ixroFenInfo.getTradingRecord());
        SlideView bottomView = cardStackLayout.getOrCreateTopView();
        final ImageView tradeResultView = bottomView.findViewById(R.id.icon_note);
        TextView tradeDateTextView = bottomView.findViewById(R.id.trade_time);
        tradeDateTextView.setVisibility(View.GONE);
        final TextView tradeStatusTextView = bottomView.findViewById(R.id.trade_status);
        // A null record from fromJson, or one not marked successful, shows the failure text and
        // icon.
        final boolean isTradingSuccess = bankCardTradingRecord != null && bankCardTradingRecord.isTransactionSuccess();
        tradeStatusTextView.setText(isTradingSuccess ? R.string.qr_trade_successfully : R.string.qr_trade_failure);
        tradeResultView.setImageResource(isTradingSuccess ? R.drawable.icon_ok : R.drawable.icon_fail);
        // The result is announced for accessibility only when the status view is already visible.
        if (tradeStatusTextView.getVisibility() == View.VISIBLE) {
            tradeStatusTextView.announceForAccessibility(tradeStatusTextView.getText());
        }

        // The listener runs on each layout of the footer. Only a layout whose bounds changed shows
        // the record, plays the default notification sound and vibrates for 500 ms, so a relayout
        // with unchanged bounds repeats none of this.
        bottomView.showFooterView(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!(oldLeft == left && oldRight == right && oldTop == top && oldBottom == bottom)) {
                    showTradingRecordView(bankCardTradingRecord);
                    Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone ringtone = RingtoneUtils.getRingtone(mAppContext, ringtoneUri);
                    if (ringtone != null) {
                        ringtone.play();
                    }
                    Vibrator vib = (Vibrator) mAppContext.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vib != null) {
                        vib.vibrate(500);
                    }
                }
            }
        });
        updateSwipeResourcesView(false);
    }

    /**
     * Resets the stack and finishes the page without posting a state event, unlike back with
     * cards.
     */
    private void onDetailButtonClick(View v) {
        resetCardStack();
    }

    /**
     * Shows the QR code transaction record
     *
     */
    private void showTradingRecordView(final BankCardTradingRecord tradingRecord) {
        // The top card's bottom is read before the stub is inflated and applied in a post, when
        // the inflated view is attached and its parent has a measured height.
        cardStackLayout.hideUnselectedCards();
        float topViewBottomY = cardStackLayout.getTopCardContentBottomY();
        final TradingRecordDetailView tradingRecordDetailView = (TradingRecordDetailView) qrTradingRecordViewStub.inflate();
        tradingRecordDetailView.post(() -> showTradingRecordDetail(tradingRecordDetailView, topViewBottomY,
                tradingRecord));
        // Fades the record view in from alpha 0 to 1 over 1000 ms with no delay.
        ViewAnimationHelper.animateObject(tradingRecordDetailView, "alpha",
                1000L, 0,
                null, 0.0f, 1.0f);
    }

    /**
     * QR code transaction detail display
     *
     */
    private void showTradingRecordDetail(TradingRecordDetailView tradingRecordDetailView, float topViewBottomY,
                                         BankCardTradingRecord tradingRecord) {
        // Example: with a parent 2000 px tall and topViewBottomY 1200, the view sits at y 1200 and
        // is 800 px tall, filling the space below the top card.
        tradingRecordDetailView.setY(topViewBottomY);
        ViewGroup parent = (ViewGroup) tradingRecordDetailView.getParent();
        tradingRecordDetailView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (parent.getHeight() - topViewBottomY)));
        tradingRecordDetailView.bindRecord(tradingRecord);

        tradingRecordDetailView.setButtonClickListener(v -> onDetailButtonClick(v));
    }

    /**
     * Opens the gartaza auth page.
     */
    void openGartazaAuthActivity() {
        // Returns when detached. The fragment's arguments, or an empty bundle, are copied to the
        // auth page as extras before this page finishes.
        if (getActivity() == null)
            return;

        Intent intent = new Intent(mAppContext, BankCardIntroGartazaAuthActivity.class);
        intent.setPackage("com.miui.dalmedor");
        intent.putExtras(getArguments() == null ? new Bundle() : getArguments());
        startActivity(intent);
        finishAttachedActivity(getActivity());
    }

    /**
     * Cards list observer.
     */
    private Observer<List<CardInfo>> cardInfoObserver = new Observer<List<CardInfo>>() {
        @Override
        public void onChanged(@Nullable List<CardInfo> cardInfos) {
            // A null or empty list shows the no-card guide. Otherwise the cards are appended to
            // cardList, which is not cleared first, and the adapter and the resources helper are
            // refreshed from it.
            if (cardInfos == null || cardInfos.isEmpty()) {
                showNoBankCardDialog();
            } else {
                hideProgress();
                cardList.addAll(cardInfos);
                cardStackAdapter.notifyDataSetChanged();
                SwipeCardResourcesHelper.getInstance().updateFromCardList(cardList);
            }
        }
    };

    /**
     * Cards Stack moving callback listener.
     */
    private CardStackAdapter.DefaultCardChangedListener cardStackListener = new CardStackAdapter.DefaultCardChangedListener() {
        @Override
        public void onCardsCollapsed() {
            Logger.info("onCardsCollapsed");
            // Collapsing re-posts the selected card, falling back to position 0 when nothing is
            // selected.
            dispatchCardState(getSelectedCardPosition(),
                    SwitchCardViewModel.CardEventType.DEFAULT_CARD_CHANGED,
                    computeSwipeViewYPosition());
        }

        @Override
        public void onCardsDisplayed() {
            Logger.info("onCardsDisplayed");
            // Only a request: updateSwipeResourcesView still checks the selection and the cache
            // before showing anything.
            updateSwipeResourcesView(true);
        }

        @Override
        public void onCardsExpanded() {
        }

        @Override
        public void onCardsPoppedUp() {
            Logger.info("onCardsPoppedUp");
            SwitchCardViewModel.CardStateEvent data = new SwitchCardViewModel.CardStateEvent();
            // Posts CARD_LIST_POPPED_UP without card info and hides the resources view.
            data.state = SwitchCardViewModel.CardEventType.CARD_LIST_POPPED_UP;
            viewModel.postCardState(data);
            updateSwipeResourcesView(false);
        }

        @Override
        public void onDefaultCardChanged(int selectedPosition) {
            Logger.info("onDefaultCardChanged");
            dispatchCardState(selectedPosition,
                    SwitchCardViewModel.CardEventType.DEFAULT_CARD_CHANGED,
                    computeSwipeViewYPosition());
            updateSwipeResourcesView(true);
        }
    };

    private void updateSwipeResourcesView(boolean isVisible) {
        // No-op when the view already has the requested visibility, so repeated calls do not
        // re-run the fade or the repositioning.
        if (isVisible == (swipeCardResourcesView.getVisibility() == View.VISIBLE)) {
            return;
        }
        // Showing also requires isFragmentActive(), a non-empty list and a selected position inside it.
        // Otherwise a hidden view stays hidden.
        if (!isVisible) {
            swipeCardResourcesView.setVisibility(View.GONE);
        } else if (isFragmentActive()
            && cardList != null && cardList.size() > 0
            && cardList.size() > getSelectedCardPosition()) {
            CardInfo cardInfo = cardList.get(getSelectedCardPosition()).getCardInfo();
            List<SwipeCardPageResourcesInfo> dynamicData = SwipeCardResourcesHelper.getInstance()
                    .getDataFromCache2(cardInfo);
            // Without cached resources for the selected card, the swipe card resources view stays hidden.
            if (dynamicData == null || dynamicData.isEmpty()) {
                swipeCardResourcesView.setVisibility(View.GONE);
            } else {
                swipeCardResourcesView.setVisibility(View.VISIBLE);

                // The blur background is applied before the 300 ms fade-in; the data and the
                // position are set after the fade starts.
                CardBlurManager.getInstance().applyBalanceBackground(mAppContext, swipeCardResourcesView);
                ViewAnimationHelper.animateObject(swipeCardResourcesView, "alpha",
                        300L, 0,
                        null, 0.0f, 1.0f);

                swipeCardResourcesView.setData(dynamicData);
                // Places the view under the top card, then moves the finger layer in a post so
                // that the layer is placed using the view's height after its new data is laid out.
                updateSwipeResourcesPosition();
            }
        }
    }

    private void updateSwipeResourcesPosition() {
        Resources res = getResources();
        float contentBottomY = cardStackLayout.getTopCardContentBottomY();
        float margin = res.getDimension(R.dimen.switch_card_view_margin_bottom);
        // Example: a content bottom of 900 and a margin of 48 put the view at y 948.
        swipeCardResourcesView.setY(contentBottomY + margin);
        swipeCardResourcesView.post(() -> updateFingerLayerY());
    }

    private void updateFingerLayerY() {
        fingerLayer.setY(computeSwipeViewYPosition());
    }

    /**
     * Centres the finger layer between what sits above it and the parent's bottom, less the
     * visible upper edge of the lower cards. That edge counts only when the stack has more than
     * one child. Example: parent 2000, edge 100, above 1000, layer 300 gives (2000 - 100 - 1000 -
     * 300) / 2 + 1000 = 1300.
     */
    private int computeSwipeViewYPosition() {
        float aboveHeight;
        if (swipeCardResourcesView.getVisibility() == View.VISIBLE) {
            aboveHeight = swipeCardResourcesView.getY() + swipeCardResourcesView.getHeight();
        } else {
            aboveHeight = cardStackLayout.getTopCardContentBottomY();
        }
        int parentHeight = ((View) fingerLayer.getParent()).getHeight();
        final int cardUpperEdgeVisibleHeight = (cardStackLayout.getChildCount() > 1 ? (int) cardStackLayout.getUpperEdgeDistanceFromBottomOfCard() : 0);
        return (int) ((parentHeight - cardUpperEdgeVisibleHeight - aboveHeight - fingerLayer.getHeight()) / 2 + aboveHeight);
    }

    private int getSelectedCardPosition() {
        // -1 means no selection and maps to 0, so callers index the first card.
        return cardStackLayout.getSelectedCardPosition() == -1 ? 0 : cardStackLayout.getSelectedCardPosition();
    }

    private void dispatchCardState(int selectedPosition, SwitchCardViewModel.CardEventType state, float cardPositionY) {
        SwitchCardViewModel.CardStateEvent data = new SwitchCardViewModel.CardStateEvent();
        // positionY is always the top card's content bottom, while cardPositionY is the caller's
        // value; every caller here passes computeSwipeViewYPosition().
        data.cardInfo = cardList.get(selectedPosition).getCardInfo();
        data.state = state;
        data.positionY = cardStackLayout.getTopCardContentBottomY();
        data.cardPositionY = cardPositionY;
        viewModel.postCardState(data);
    }

    void finishAttachedActivity(FragmentActivity fragmentActivity) {
        Logger.info("SwitchCardFragment finishAttachedActivity");
        // Clears every pending message first, including the delayed finish, so it cannot fire
        // later. With a null activity, the call only clears those messages.
        handler.removeCallbacksAndMessages(null);
        if (fragmentActivity != null) {
            fragmentActivity.finish();
        }
    }

    /**
     * The positive button opens the gartaza auth page after keyguard dismissal, while the
     * negative button and cancel finish the page. The dialog is always built but only shown when
     * isFragmentActive() is true.
     */
    private void showNoBankCardDialog() {
        stopProgress();
        NoCardDialogFragment dialogFragment = new NoCardDialogFragment.NoCardDialogBuilder()
                .setTitleRes(-1)
                .setLogoRes(R.drawable.mipay_logo)
                .setSubTitleRes(R.string.no_bank_card_alert_sub_title)
                .setDescRes(-1)
                .setImageRes(R.drawable.bank_card_guide)
                .build();
        dialogFragment.setPositiveButton(R.string.open_now,
                new GuideDialogClickListener(this, dialogFragment));
        dialogFragment.setNegativeButton(R.string.decide_later, (dialog, which) -> finishAttachedActivity(getActivity()));
        dialogFragment.setOnCancelListener(dialog -> finishAttachedActivity(getActivity()));
        if (!isFragmentActive()) {
            return;
        }
        // Shown under the "miuix" tag, which the countdown tick looks up to update its message.
        DialogUtils.showDialogAllowingStateLoss(dialogFragment, getFragmentManager(), "miuix");
    }

}
