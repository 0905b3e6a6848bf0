/*
 * Shows the user's issued transit cards as a RecyclerView list and switches, with scene
 * transitions, between that list and a detail scene that holds the selected card, its neighbours
 * and an option view. Card lists arrive through LiveData observers on an activity-scoped
 * CardConfigViewModel and through an UPDATE_CARD_INFO/REPAIR_CARD_LIST broadcast receiver. Both
 * feed mCardList, mCardInfo and the adapter, which all methods share. selectCard, showCardDetail
 * and showOptions build the detail scene, and showListStatus returns to the list. A second flow
 * runs from the location permission through city choice and dialogs to upgradeRfConfig calls on
 * the view model.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.model.BulletinModel;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.widget.CardWithMoreItemsLayout;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.ui.widget.FocusedTextView;
import com.miui.dalmedor.ui.widget.LocationYTransition;
import com.miui.dalmedor.util.AccessibilityHelper;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.dalmedor.util.BaseLinkUtils;
import com.miui.dalmedor.util.CardDetailViewPreloader;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.DensityUtils;
import com.miui.dalmedor.util.ImageUrlUtil;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.PermissionHelper;
import com.miui.dalmedor.util.PermissionUtils;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.CardConfigViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AlertDialog;

import animation.EaseInterpolator;
import callback.BulletinCallback;
import tracking.AnalyticsTracker;
import tracking.OneTrackHelper;

/**
 * mCardList holds the shown cards and mCardInfo the current card. Many methods cast entries to
 * PayableCardInfo, so every card that reaches them must be of that type.
 */
public class IssuedTransCardListFragment extends BaseCardFragment<CardInfo> {
    /**
     * Postfix passed to the last showLoading call. hideLoading compares against it, so one caller
     * cannot close another caller's loading dialog. It is cleared when the dialog is dismissed.
     */
    private String mLoadingTag;
    /**
     * Each dialog field is kept so that its show method can return early while the dialog is
     * already showing, and so that onDestroy can dismiss it.
     */
    private AlertDialog mSwitchCityDialog;
    private AlertDialog mAutoChooseDialog;
    private AlertDialog mPermissionDialog;
    private BulletinModel mCardDetailModel;
    private CardConfigViewModel mViewModel;
    private String mFromSource;
    private AlertDialog mRfConfigDialog;
    private AlertDialog mNoCacheCityDialog;
    /**
     * Index into mCardList of the card the detail scene shows. refreshList and reloadCards reset
     * it to 0, and selectCard sets it. showCardDetail ignores a value past the end of the list.
     */
    private int mSelectedPosition = 0;
    /**
     * One worker thread with an unbounded queue, so submitted tasks run one at a time in
     * submission order and submission never blocks. It is passed to the option view's
     * scheduleRefresh. shutdownNow in onDestroy interrupts the running task and drops the queued
     * ones.
     */
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    /**
     * Maps a card aid to true once showOptionsOnce has scheduled a refresh for it. showOptions
     * then skips the refresh for that aid until onStart or bindCardList clears the map.
     */
    private Map<String, Boolean> mExpandedMap = new HashMap<>();
    /**
     * Receives message 1 from updateCardBackground. That message carries a card whose background
     * changed on the worker thread.
     */
    private final FragmentHandler mHandler = new FragmentHandler();

    private RecyclerView mRv;
    private CardListAdapter mAdapter;
    private FocusedTextView mBulletinView;
    private ViewGroup mRoot;
    private View mEmptyView;
    private CardUpdateReceiver mCardUpdateReceiver;
    private ImageView mCSIcon;
    private IssuedTransCardDetailOptionView mOptionView;
    /**
     * Supplies preinflated views: list items for the adapter, the CardWithMoreItemsLayout as its
     * second view and the IssuedTransCardDetailOptionView as its third view.
     */
    private CardDetailViewPreloader mPool;
    private MifareCardListLayoutManager mLayoutManager;
    private CardWithMoreItemsLayout mMoreItemsLayout;
    /**
     * Set by handleActivityResult. The next onStart then clears it and returns before clearing
     * mExpandedMap and rescheduling the option refresh.
     */
    private boolean mSkipRefreshOnce;

    /**
     * Returns the card list whatever view is passed in, so insets are applied to the RecyclerView.
     */
    @Override
    protected ViewGroup getInsetsTarget(View view) {
        return mRv;
    }

    /**
     * Sets three skip flags to true in a bundle and returns the ServiceResult of
     * CardInfoManager.updateCards unchanged. What each flag skips is decided inside updateCards.
     */
    public ServiceResult queryCardDetail(CardInfo cardInfo) {
        Bundle b = new Bundle();
        b.putBoolean("is_skip_query_by_user_id", true);
        b.putBoolean("is_skip_query_card_uncompleted_business", true);
        b.putBoolean("is_skip_query_card_face", true);
        return CardInfoManager.getInstance(mAppContext).updateCards(cardInfo, b);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The receiver is registered on mAppContext with the TSM_GROUP permission and as not
        // exported. onDestroy must unregister it from that same context.
        mCardUpdateReceiver = new CardUpdateReceiver();
        IntentFilter filter = new IntentFilter("com.xiaomi.dalmedor.action.UPDATE_CARD_INFO");
        filter.addAction("com.xiaomi.dalmedor.action.REPAIR_CARD_LIST");
        ContextCompat.registerReceiver(mAppContext, mCardUpdateReceiver, filter,
                "com.miui.dalmedor.permission.TSM_GROUP", null, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Kept for the later mViewModel.chooseCity call once location permission is granted.
        if (getArguments() != null) {
            mFromSource = getArguments().getString("key_intent_from");
        }
        // Scoping the ViewModel to mActivity means every owner that asks the same activity gets
        // the same instance. The observers use this fragment as lifecycle owner, so they stop
        // delivering once it is destroyed.
        mViewModel = new ViewModelProvider(mActivity).get(CardConfigViewModel.class);
        mViewModel.getCards().observe(this, this::onCardListLoaded);
        mViewModel.getRefreshedCards().observe(this, this::onCardListUpdated);
        mViewModel.getConfigState().observe(this, this::onActionState);
        mViewModel.getOperationResult().observe(this, this::onCardQueryResult);
        mViewModel.getProvinceList().observe(this, this::onCityListResult);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.issued_trans_card_list_fragment,
                container, false);
    }

    @Override
    protected void handleFragmentMessage(Message msg, FragmentActivity activity) {
        // Code 1 matches the message that updateCardBackground sends through mHandler with the
        // updated CardInfo as obj.
        super.handleFragmentMessage(msg, activity);
        if (msg.what == 1) {
            CardInfo card = (CardInfo) msg.obj;
            // The whole list is redrawn first, then the card is stored in CardInfoManager. After
            // that its preloaded detail view gets the new face.
            mAdapter.notifyDataSetChanged();
            CardInfoManager.getInstance(getContext()).put(card);
            loadCardFace(card);
        }
    }

    @Override
    protected int getExtraBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.common_fab_margin_bottom);
    }

    @Override
    protected View getBottomAdjustView() {
        return mEmptyView;
    }

    protected boolean isFabEnabled() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A true flag is consumed here, so only one onStart after an activity result is skipped.
        if (mSkipRefreshOnce) {
            mSkipRefreshOnce = false;
            return;
        }
        mExpandedMap.clear();
        showOptionsOnce();
    }

    /**
     * Compares with CardInfo.equals, so any card equal to mCardInfo counts as current, not only
     * the same instance.
     */
    public boolean isCurrentCard(CardInfo card) {
        // mCardInfo must be set before this is called.
        return mCardInfo.equals(card);
    }

    /**
     * An empty or null list opens CardListActivity and finishes this activity. A non-empty list
     * hides progress, binds the cards and shows the customer service icon and the add button.
     */
    private void onCardListLoaded(List<CardInfo> cards) {
        if (!isFragmentActive()) {
            return;
        }

        if (cards == null || cards.isEmpty()) {
            openCardListActivity(true);
        } else {
            hideProgress();
            bindCardList(cards);
            mCSIcon.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike onCardListLoaded, a null or empty refresh is ignored here, so the previous list
     * stays. Selection, backgrounds and permissions are not touched.
     */
    private void onCardListUpdated(List<CardInfo> cards) {
        if (isFragmentActive() && cards != null && !cards.isEmpty()) {
            mCardList = cards;
            hideProgress();

            updateFirstCardState(cards);
            mAdapter.setCards(cards);
        }
    }

    /**
     * Code 101 shows the no-cache dialog whether or not the state reports success. On success,
     * mode 1, 2 and 3 open the auto-choose, switch-city and RF-config dialogs. Each dialog's
     * confirm button calls upgradeRfConfig with that same mode number. Other modes do nothing.
     */
    private void onActionState(CardConfigViewModel.ConfigState state) {
        if (state.code == 101) {
            showNoCacheCityDialog();
        }
        if (state.isSuccess()) {
            switch (state.getMode()) {
                case 1:
                    showAutoChooseDialog(state.getCity());
                    break;
                case 2:
                    onSwitchCityEvent(state.getCity());
                    break;
                case 3:
                    showRfConfigDialog(state.getCity());
                    break;
            }
        }
    }

    /**
     * Progress is hidden and result.message is shown as a toast, whatever the result.
     */
    private void onCardQueryResult(ServiceResult result) {
        postHideProgress();
        ViewUtil.showToast(mAppContext, result.message);
    }

    /**
     * On success ChooseCityActivity opens with request code 100. An OK result for 100 in
     * handleActivityResult stores false for show_permission_denied_dialog. On failure an empty
     * message falls back to the choose-city-failed string.
     */
    private void onCityListResult(CardConfigViewModel.ProvinceListResult result) {
        if (result.isSuccess()) {
            Intent intent = new Intent(getActivity(), ChooseCityActivity.class);
            // The raw ArrayList cast selects the Serializable putExtra overload. getProvinces must
            // return an ArrayList or the cast throws.
            intent.putExtra("provinceList", (ArrayList) result.getProvinces());
            startActivityForResult(intent, 100);
        } else {
            String message = result.message;
            if (TextUtils.isEmpty(message)) {
                message = getString(R.string.nextpay_choose_city_get_failed);
            }
            ViewUtil.showToast(getActivity(), message);
        }
    }

    /**
     * The BulletinModel is created on first use and shared with loadBulletin, and onDestroy
     * releases it. Failures are ignored, and a success after the fragment became inactive is
     * dropped.
     */
    private void loadCardDetail() {
        if (mCardDetailModel == null) {
            mCardDetailModel = BulletinModel.create(mAppContext);
        }
        mCardDetailModel.loadBulletins("cardDetail", mCardInfo, null, /*useDefaultPath*/true, new BulletinCallback() {
            @Override
            public void onFailed(int errorCode, String errorMessage, Object... results) {
            }

            @Override
            public void onSuccess(int type, Object... results) {
                if (!isFragmentActive()) {
                    return;
                }
                List<BulletinResponseInfo.BulletinInfo> bulletins = (List<BulletinResponseInfo.BulletinInfo>) results[0];
                BulletinDialogFragment.newInstance(IssuedTransCardListFragment.this, bulletins);
            }
        });
    }

    /**
     * Resets selection to the first card and returns to the list scene before the view model loads
     * cards with mPool. reloadCards does the same steps but calls refreshCards instead.
     */
    private void refreshList() {
        showProgress();
        showListStatus();
        mSelectedPosition = 0;
        mViewModel.loadCardsAsync(mPool);
    }

    /**
     * Declining to open permission settings still continues to manual city choice by loading the
     * province list.
     */
    private void onPermissionDialogNegative(DialogInterface dialog, int which) {
        confirmCityChoice();
    }

    /**
     * mCardInfo must be a PayableCardInfo here or the cast throws. Cards with uncompleted
     * business are neither marked expanded nor refreshed.
     */
    private void showOptionsOnce() {
        if (mOptionView == null || mCardInfo == null) {
            return;
        }

        if (((PayableCardInfo) mCardInfo).isHasUncompletedBusiness()) {
            return;
        }

        // The aid is marked before the refresh is scheduled, so a showOptions call for the same
        // card does not schedule it twice until the map is cleared.
        mExpandedMap.put(mCardInfo.getAid(), true);
        mOptionView.scheduleRefresh(mExecutor);
    }

    /**
     * With no network the bulletin is hidden, yet the request is still sent. A failure hides the
     * bulletin again. A success with an empty list leaves the current bulletin state as it is, and
     * only the first bulletin's content is shown.
     */
    private void loadBulletin() {
        if (mCardDetailModel == null) {
            mCardDetailModel = BulletinModel.create(mAppContext);
        }
        if (!NetworkUtils.isNetworkAvailable(mAppContext)) {
            LogUtil.d("when querying card's bulletin , network is error");
            hideBulletin();
        }

        mCardDetailModel.loadBulletins("issuedTrafficCardBulletin", mCardInfo, null, /*useDefaultPath*/true, new BulletinCallback() {
            @Override
            public void onFailed(int errorCode, String errorMessage, Object... results) {
                hideBulletin();
            }

            @Override
            public void onSuccess(int type, Object... results) {
                if (!isFragmentActive()) {
                    return;
                }
                List<BulletinResponseInfo.BulletinInfo> bulletins = (List<BulletinResponseInfo.BulletinInfo>) results[0];
                if (bulletins.size() > 0) {
                    LogUtil.i("there is a bulletin for this card ");
                    showBulletin(bulletins.get(0).getContent());
                }
            }
        });
    }

    /**
     * Selecting the FocusedTextView is done only when isTalkBackEnabled reports false. The content
     * is pushed down by the bulletin height plus traffic_card_bulletin_margin_bottom. If the
     * bulletin has not been laid out yet, getHeight returns 0 and only the dimension applies.
     */
    private void showBulletin(String content) {
        mBulletinView.setText(content);
        mBulletinView.setVisibility(View.VISIBLE);
        if (!AccessibilityHelper.getInstance().isTalkBackEnabled(mAppContext)) {
            mBulletinView.setSelected(true);
        }
        FrameLayout.LayoutParams containerLp = (FrameLayout.LayoutParams) mRoot.getLayoutParams();
        containerLp.setMargins(0, mBulletinView.getHeight()
                + getResources().getDimensionPixelSize(R.dimen.traffic_card_bulletin_margin_bottom), 0, 0);
        mRoot.setLayoutParams(containerLp);
    }

    /**
     * Puts mRoot back to the common_margin_top offset. mRoot's layout params must be
     * FrameLayout.LayoutParams, as in showBulletin, or the cast throws.
     */
    private void hideBulletin() {
        mBulletinView.setVisibility(View.GONE);
        FrameLayout.LayoutParams containerLp = (FrameLayout.LayoutParams) mRoot.getLayoutParams();
        containerLp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.common_margin_top), 0, 0);
        mRoot.setLayoutParams(containerLp);
    }

    /**
     * setupActionBar runs first, and it creates mCSIcon that onCardListLoaded later shows. The
     * preloader is built after the adapter exists because it needs mRv and is then handed to the
     * adapter as its view provider.
     */
    private void initViews(View root) {
        setupActionBar();
        mRoot = (ViewGroup) root.findViewById(R.id.content_container);
        mBulletinView = (FocusedTextView) root.findViewById(R.id.traffic_card_bulletin);

        mRv = (RecyclerView) root.findViewById(R.id.issued_trans_card_list_rv_content);
        // An unlimited recycled-view pool for view type 0, so no item view of that type is
        // discarded when views are recycled.
        mRv.getRecycledViewPool().setMaxRecycledViews(0, Integer.MAX_VALUE);
        mRv.setHasFixedSize(true);
        mLayoutManager = new MifareCardListLayoutManager(getActivity());
        mRv.setLayoutManager(mLayoutManager);
        mAdapter = new CardListAdapter(getActivity());

        mRv.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this::selectCard);
        mEmptyView = root.findViewById(R.id.issued_trans_card_list_iv_actionbar_add);
        mEmptyView.setOnClickListener(this::onAddCardClick);

        mPool = new CardDetailViewPreloader(mActivity, R.layout.issued_trans_card_list_item, mRv, R.layout.view_with_more_item_layout,
                null, R.layout.issued_card_detail_layout, null);
        mAdapter.setViewProvider(mPool);
    }

    /**
     * Same reset as refreshList, but the view model is asked to refresh the cards it holds instead
     * of loading with mPool.
     */
    private void reloadCards() {
        showProgress();
        showListStatus();
        mSelectedPosition = 0;
        mViewModel.refreshCards();
    }

    /**
     * A "card_info" fragment argument overrides the clicked position when that card is in
     * mCardList. For example, a click on 0 with the argument card at index 2 selects 2. The
     * argument is then removed, so only the first such selection is redirected.
     */
    private void selectCard(int position) {
        mSelectedPosition = position;
        if (getArguments() != null) {
            CardInfo card = (CardInfo) getArguments().getParcelable("card_info");
            if (card != null && mCardList.contains(card)) {
                mSelectedPosition = mCardList.indexOf(card);
                getArguments().remove("card_info");
            }
        }
        showCardDetail();
    }
    /**
     * With a single card the detail scene stays, because there is no list to return to.
     */
    private void onMoreItemsClick(View v) {
        if (mCardList.size() > 1) {
            showListStatus();
        }
    }

    /**
     * Merges a repaired list into mCardList by aid. A refreshed card whose aid is unknown is appended
     * at the end. A known card is removed only when the refresh reports it as not issued, the
     * local copy says issued, and it has no uncompleted business. Example: local [A, B] with
     * refreshed [B not issued, C] gives [A, C], provided B has no uncompleted business. mCardList
     * must be mutable, because both iterator.remove and addAll change it.
     */
    private void mergeCardList(Bundle arg) {
        List<CardInfo> refreshedCards = arg.getParcelableArrayList("card_list");
        if (mCardList == null) {
            return;
        }
        if (CollectionUtils.isListEmpty(refreshedCards)) {
            return;
        }
        List<CardInfo> newCards = new ArrayList<>();
        for (int i = 0; i < refreshedCards.size(); i++) {
            boolean exists = false;
            for (Iterator<CardInfo> iterator = mCardList.iterator(); iterator.hasNext(); ) {
                CardInfo card = iterator.next();
                if (TextUtils.equals(refreshedCards.get(i).mAid, card.mAid)) {
                    exists = true;

                    if (!refreshedCards.get(i).mHasIssue && card.mHasIssue) {
                        // card is no longer issued and has no uncompleted business, remove it
                        if (!((PayableCardInfo) card).isHasUncompletedBusiness()) {
                            iterator.remove();
                        }
                    }
                    // Only the first local card with a matching aid is compared, so duplicate aids
                    // in mCardList after the first are left untouched.
                    break;
                }
            }

            if (!exists) {
                newCards.add(refreshedCards.get(i));
            }
        }

        // New cards are appended after the loop, so the iterator over mCardList is never
        // invalidated by additions.
        mCardList.addAll(newCards);
        // If removals leave no cards, the activity is finished instead of showing an empty list.
        if (CollectionUtils.isListEmpty(mCardList)) {
            finishActivity();
            return;
        }
        showListStatus();
        mLayoutManager.resetClickFlag();

        updateFirstCardState(mCardList);
        mAdapter.setCards(mCardList);
    }

    /**
     * The same location summary string serves as both texts in the rationale array. The callback
     * opens the card list and records the click.
     */
    private void onAddCardClick(View v) {
        permissionManager.requestPermissions(PermissionUtils.LOCATION_PERMISSIONS,
                new String[] {
                        getString(R.string.permission_location_summary),
                        getString(R.string.permission_location_summary)},
                this::onAddCardPermissionGranted);
    }

    /**
     * Uses request code 8 with FLAG_ACTIVITY_CLEAR_TOP. With finish true, the transition animation
     * is suppressed and this activity is finished, as onCardListLoaded does for an empty list.
     */
    private void openCardListActivity(boolean finish) {
        Intent intent = new Intent(mAppContext, CardListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 8);

        if (finish) {
            getActivity().overridePendingTransition(0, 0);
            finishActivity();
        }
    }

    /**
     * A "card_info" extra takes precedence over "card_list". Action type 1 reloads for any payable
     * card. Type 2 refreshes only when the card equals mCardInfo, which must then be non-null.
     * Type 3 reloads whatever the card type.
     */
    private void onCardUpdated(Bundle arg) {
        if (arg == null) {
            return;
        }

        if (arg.containsKey("card_info")) {
            CardInfo card = (CardInfo) arg.getParcelable("card_info");
            if (arg.getInt("action_type") == 1
                    && (card instanceof PayableCardInfo)) {
                card.mHasIssue = true;
                if (mAdapter != null) {
                    reloadCards();
                }
            } else if (arg.getInt("action_type") == 2
                    && (card instanceof PayableCardInfo)) {
                card.mHasIssue = true;
                if (mAdapter != null && mCardInfo.equals(card)) {
                    showListStatus();
                    refreshList();
                }
            } else if (arg.getInt("action_type") == 3) {
                reloadCards();
            }
        } else if (arg.containsKey("card_list")) {
            LogUtil.v("refresh card list by repairing");
            mergeCardList(arg);
        }
    }

    /**
     * All permissions granted starts city choice with mFromSource. Otherwise the explanation
     * dialog appears while show_permission_denied_dialog is true, which is its default.
     */
    private void onLocationPermissionResult(Map<String, PermissionHelper.PermissionResult> grantResults) {
        if (PermissionUtils.isAllGranted(grantResults)) {
            mViewModel.chooseCity(mFromSource);
        } else {
            if (PreferenceUtils.getBoolean(getContext(), "show_permission_denied_dialog", true)) {
                showPermissionDialog();
            }
        }
    }

    /**
     * The preference is set back to true before the checks, so a later denial shows the permission
     * dialog again even when this call returns early for an empty city.
     */
    private void showSwitchCityDialog(String city) {
        PreferenceUtils.putBoolean(getContext(), "show_permission_denied_dialog", true);
        if (city == null || city.isEmpty()) {
            return;
        }
        if (mSwitchCityDialog != null && mSwitchCityDialog.isShowing()) {
            return;
        }
        mSwitchCityDialog = new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.alert_tips))
                .setMessage(String.format(getString(R.string.card_detail_switch_card_city_message), city))
                .setPositiveButton(getString(R.string.confirm), this::onSwitchCityConfirmed)
                .setCancelable(false)
                .create();
        mSwitchCityDialog.show();
    }

    /**
     * Shows a non-cancelable "setting" progress dialog, then asks the view model for RF config
     * mode 2.
     */
    private void onSwitchCityConfirmed(DialogInterface dialog, int which) {
        showMessageDialog(getString(R.string.setting));
        mAlertDialog.setCancelable(false);
        mViewModel.upgradeRfConfig(2);
    }

    /**
     * No dialog is shown while there is no current card.
     */
    private void onSwitchCityEvent(String newCity) {
        LogUtil.d("switchSwipeCity called!");
        if (mCardInfo == null) {
            return;
        }
        showSwitchCityDialog(newCity);
    }

    /**
     * An empty city or a dialog that is already showing skips it. The dialog cannot be cancelled,
     * so the user must confirm.
     */
    private void showRfConfigDialog(String city) {
        if (TextUtils.isEmpty(city)) {
            return;
        }
        if (mRfConfigDialog != null && mRfConfigDialog.isShowing()) {
            return;
        }
        mRfConfigDialog = new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.alert_tips))
                .setMessage(R.string.card_detail_switch_card_rf_config_tip)
                .setPositiveButton(getString(R.string.confirm), this::onRfConfigConfirmed)
                .create();
        mRfConfigDialog.setCancelable(false);
        mRfConfigDialog.show();
    }

    /**
     * Same steps as onSwitchCityConfirmed, but with RF config mode 3.
     */
    private void onRfConfigConfirmed(DialogInterface dialog, int which) {
        showMessageDialog(getString(R.string.setting));
        mAlertDialog.setCancelable(false);
        mViewModel.upgradeRfConfig(3);
    }

    /**
     * builder.show creates and shows the dialog in one step. Unlike the other dialogs, this one
     * keeps the builder's default cancelability.
     */
    private void showPermissionDialog() {
        if (mPermissionDialog != null && mPermissionDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.issued_trans_card_list_alert_dialog_title))
                .setMessage(getString(R.string.issued_trans_card_list_alert_dialog_message))
                .setPositiveButton(getString(R.string.alert_dialog_positive_text), this::openPermissionSettings)
                .setNegativeButton(getString(R.string.alert_dialog_negative_text), this::onPermissionDialogNegative);
        mPermissionDialog = builder.show();
    }

    /**
     * Request code 101 has no branch in handleActivityResult, so returning from the permission
     * editor only sets mSkipRefreshOnce.
     */
    private void openPermissionSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", "com.miui.dalmedor");
        startActivityForResult(intent, 101);
    }

    /**
     * The city is formatted into the message without an empty check, unlike the switch-city and
     * RF-config dialogs.
     */
    private void showAutoChooseDialog(String city) {
        if (mAutoChooseDialog != null && mAutoChooseDialog.isShowing()) {
            return;
        }
        mAutoChooseDialog = new AlertDialog.Builder(mActivity)
                .setMessage(String.format(getString(R.string.nextpay_choose_city_auto_choose_dialog), city))
                .setPositiveButton(getString(R.string.confirm), this::onAutoChooseConfirmed)
                .create();
        mAutoChooseDialog.setCancelable(false);
        mAutoChooseDialog.show();
    }

    /**
     * The progress is made non-cancelable before the message dialog is shown. The other confirm
     * handlers instead set mAlertDialog non-cancelable after showing it.
     */
    private void onAutoChooseConfirmed(DialogInterface dialog, int which) {
        setProgressCancelable(false);
        showMessageDialog(getString(R.string.setting));
        mViewModel.upgradeRfConfig(1);
    }

    /**
     * Its positive button goes on to manual city choice through confirmCityChoice.
     */
    private void showNoCacheCityDialog() {
        if (mNoCacheCityDialog != null && mNoCacheCityDialog.isShowing()) {
            return;
        }
        mNoCacheCityDialog = new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.alert_tips))
                .setMessage(R.string.card_detail_switch_card_rf_config_no_cache_city_tip)
                .setPositiveButton(getString(R.string.card_detail_switch_card_rf_config_no_cache_city_positive), this::onNoCacheCityConfirmed)
                .create();
        mNoCacheCityDialog.setCancelable(false);
        mNoCacheCityDialog.show();
    }

    private void onNoCacheCityConfirmed(DialogInterface dialog, int which) {
        confirmCityChoice();
    }

    /**
     * The province list returns through onCityListResult, which opens ChooseCityActivity or shows
     * a toast.
     */
    private void confirmCityChoice() {
        mViewModel.loadProvinces();
    }

    /**
     * The option view is detached from its parent so that setOptionsView can attach it again on
     * the next showCardDetail. The scene then switches to the plain RecyclerView with a 300 ms
     * LocationYTransition, and all items are redrawn.
     */
    private void showListStatus() {
        LogUtil.d("switch to list status and hide card bulletin");
        hideBulletin();
        if (mOptionView != null && mOptionView.getParent() != null) {
            ((ViewGroup) mOptionView.getParent()).removeView(mOptionView);
        }
        TransitionManager.go(new Scene(mRoot, mRv),
                new TransitionSet().addTransition(new LocationYTransition()).setDuration(300L));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * mCardInfo may be null here, so the tracked type and name fall back to the string "null".
     */
    private void onAddCardPermissionGranted(Map<String, PermissionHelper.PermissionResult> results) {
        openCardListActivity(false);
        AnalyticsTracker.getInstance().trackEvent("transit", "issue_cards");

        // for data report
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_clickId", "addCard")
                .putParam("tsm_cardType", mCardInfo == null ? "null" : mCardInfo.mCardType)
                .putParam("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                .putParam("tsm_screenName", "cardDetail");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    /**
     * The receiver is unregistered and the dialogs dismissed before the bulletin model, the
     * executor and the option view are released and the views cleared. super.onDestroy runs last
     * so these fields are still usable.
     */
    @Override
    public void onDestroy() {
        hideProgress();
        mAppContext.unregisterReceiver(mCardUpdateReceiver);
        if (mSwitchCityDialog != null) {
            mSwitchCityDialog.dismiss();
        }
        if (mCardDetailModel != null) {
            mCardDetailModel.release();
        }
        if (mPermissionDialog != null) {
            mPermissionDialog.dismissWithoutAnimation();
        }
        if (mAutoChooseDialog != null) {
            mAutoChooseDialog.dismissWithoutAnimation();
        }
        if (mRfConfigDialog != null) {
            mRfConfigDialog.dismissWithoutAnimation();
        }
        if (mNoCacheCityDialog != null) {
            mNoCacheCityDialog.dismiss();
        }
        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }

        releaseOptionView();

        ViewUtil.releaseViews(mRoot);
        super.onDestroy();
    }

    /**
     * Margins are recomputed for every item before the redraw. The more-items layout exists only
     * after a first detail view has been shown.
     */
    @Override
    public void onScreenLayoutChanged() {
        super.onScreenLayoutChanged();
        mAdapter.applyMarginsToAll();
        mAdapter.notifyDataSetChanged();
        if (mMoreItemsLayout != null) {
            mMoreItemsLayout.updateMarginsForScreen(mAppContext);
        }
    }

    /**
     * The customer service icon is placed at the end of the action bar, centred vertically.
     * Without an action bar, mCSIcon stays unset.
     */
    private void setupActionBar() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar == null) {
            return;
        }

        ActionBarUtils.setCustomView(actionBar, createServiceView(), new androidx.appcompat.app.ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        androidx.appcompat.app.ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.trans_card_title);
        }
    }

    /**
     * The position comes from indexOf, which uses equals. The URL is stored as a view tag, so the
     * image is loaded only when the personal card face changes. Example: tag "u1" with url "u1"
     * skips the load, while url "u2" loads the image and retags the view. A null url leaves the
     * view unchanged.
     */
    private void loadCardFace(CardInfo card) {
        int position = mCardList.indexOf(card);
        View preloadedView = mAdapter.getPreloadedView(position);
        if (preloadedView != null) {
            String url = card.mCardUIInfo.mPersonalCardFace;
            String oldUrl = (String) preloadedView.getTag(R.id.image_url_tag);
            if (url != null && !url.equals(oldUrl)) {
                ImageView iv = (ImageView) preloadedView.findViewById(R.id.background);
                int placeBg = R.drawable.ic_transport_default;
                Glide.with(mAppContext).load(
                        ImageUrlUtil.create(url)).error(placeBg).into(iv);
                preloadedView.setTag(R.id.image_url_tag, url);
            }
        }
    }

    /**
     * Cards are loaded after account verification only when no list has been loaded yet.
     */
    @Override
    protected void onAccountVerified() {
        super.onAccountVerified();
        if (mCardList == null) {
            refreshList();
        }
    }

    /**
     * With pending tag "a", hideLoading("b") keeps the dialog and hideLoading("a") dismisses it.
     * With no pending tag, any postfix dismisses it.
     */
    public void hideLoading(String postfix) {
        if (!isFragmentActive()) {
            return;
        }
        // only dismiss when no tag is pending or the tag matches the pending one
        if (TextUtils.isEmpty(mLoadingTag) || TextUtils.equals(mLoadingTag, postfix)) {
            mLoadingTag = null;
            postHideProgress();
        }
    }

    /**
     * A later call overwrites the pending tag, so only the most recent postfix can dismiss the
     * dialog. The dialog cannot be cancelled by back or by touching outside.
     */
    public void showLoading(String postfix) {
        if (!isFragmentActive()) {
            return;
        }
        mLoadingTag = postfix;
        showMessageDialog(getString(R.string.loading));
        mAlertDialog.setCancelable(false);
        mAlertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Position 2 gives both views the name "2", so the scene transition can match the list child
     * with the preloaded card view that replaces it.
     */
    private View tagCardView(View child, int position) {
        String index = String.valueOf(position);
        ViewCompat.setTransitionName(child, index);
        View real = mAdapter.getPreloadedView(position);
        // the preloaded card view gets the same transition name
        ViewCompat.setTransitionName(real, index);
        return real;
    }

    /**
     * The icon is visible only when a non-empty card list already exists. The debounced listener
     * opens the customer service link for the current card type and records the click.
     */
    private View createServiceView() {
        mCSIcon = ViewUtils.createCustomerServiceIcon(getActivity());
        mCSIcon.setVisibility(mCardList != null && !mCardList.isEmpty() ? View.VISIBLE : View.GONE);
        mCSIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                String url = NetworkUtils.getCustomerServiceUrl(mCardInfo.mCardType);
                BaseLinkUtils.openLink(IssuedTransCardListFragment.this, url, mCardInfo == null ? "" : mCardInfo.mCardName);

                // for data report
                OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
                params.putParam("tsm_clickId", "customerService")
                        .putParam("tsm_cardType", mCardInfo == null ? "null" : mCardInfo.mCardType)
                        .putParam("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                        .putParam("tsm_screenName", "cardDetail");
                OneTrackHelper.track("tsm_pageClick", params);
            }
        });
        return mCSIcon;
    }

    /**
     * The layout is taken from mPool once and reused. Children whose bottom is above the top edge
     * are skipped, and the loop stops at the first child for which isFull reports true. i is the
     * child's index among the views attached to mRv.
     */
    private CardWithMoreItemsLayout buildMoreItemsLayout(View selectedView, int selectedPos) {
        if (mMoreItemsLayout == null) {
            mMoreItemsLayout = (CardWithMoreItemsLayout) mPool
                    .getSecondView();
        }
        mMoreItemsLayout.setOnClickListener(this::onMoreItemsClick);
        int topMargin = DensityUtils.getTopMargin(mActivity);
        mMoreItemsLayout.updateLayoutClearing(mRv.getChildCount(), selectedPos, mRv.getHeight(), topMargin,
                R.dimen.issued_card_list_promotion_height, true);
        for (int i = 0; i < mRv.getChildCount(); i++) {
            View child = mRv.getChildAt(i);
            if (child.getBottom() < 0) {
                continue;
            }
            if (mMoreItemsLayout.isFull(child.getTop())) {
                break;
            }

            View realCardView = tagCardView(child, i);
            mMoreItemsLayout.addView(realCardView, i);
        }
        return mMoreItemsLayout;
    }

    /**
     * The option view is taken from mPool once. The last card is detected from mSelectedPosition,
     * and the layout may place the options differently for it. The refresh runs only if this aid
     * is not yet marked in mExpandedMap.
     */
    private void showOptions() {
        if (mOptionView == null) {
            mOptionView = (IssuedTransCardDetailOptionView) mPool.getThirdView();
        }

        boolean islastCard = mSelectedPosition == mCardList.size() - 1;
        mOptionView.bind(mCardInfo, this, mMoreItemsLayout.getSelectedView());

        // containsKey is checked first, so get never unboxes a missing value here.
        if (!mExpandedMap.containsKey(mCardInfo.getAid()) || !mExpandedMap.get(mCardInfo.getAid())) {
            showOptionsOnce();
        }

        mMoreItemsLayout.setOptionsView(mOptionView, islastCard);
    }

    /**
     * mCardInfo is set from mSelectedPosition before the scene is built, because
     * buildMoreItemsLayout, showOptions and loadBulletin all read it.
     */
    private void showCardDetail() {
        if (mCardList == null) {
            return;
        }
        LogUtil.d("displayMoreStatus, position:" + mSelectedPosition + ", size:" + mCardList.size());

        if (mSelectedPosition > mCardList.size() - 1 || !isFragmentActive()) {
            return;
        }
        mCardInfo = mCardList.get(mSelectedPosition);
        // A running list transition is ended first, so the two transitions on mRoot do not
        // overlap.
        TransitionManager.endTransitions(mRoot);
        CardWithMoreItemsLayout moreItemsLayout = buildMoreItemsLayout(mRv.getChildAt(mSelectedPosition),
                mSelectedPosition);
        TransitionSet set = new TransitionSet();
        LocationYTransition translate = new LocationYTransition();
        Fade fade = new Fade();
        set.addTransition(translate);
        // Only views with id options fade, while the cards move vertically through
        // LocationYTransition. Both use 300 ms with EaseInterpolator.
        set.addTransition(fade.addTarget(R.id.options));
        set.setDuration(300);
        set.setInterpolator(new EaseInterpolator());
        Scene details = new Scene(mRoot, moreItemsLayout);
        TransitionManager.go(details, set);

        showOptions();
        loadBulletin();
    }

    /**
     * The option view is released only if showOptions ever created it.
     */
    private void releaseOptionView() {
        if (mOptionView != null) {
            mOptionView.release();
        }
    }

    /**
     * Posts the background update of the card.
     */
    private void scheduleCardIcon(@NonNull CardInfo card) {
        submitTask(() -> updateCardBackground(card));
    }

    /**
     * Runs off the main thread. Only a reported change posts message 1, which updates the UI on
     * the handler's thread.
     */
    private void updateCardBackground(CardInfo card) {
        if (card.updateBackground(mAppContext)) {
            mHandler.obtainMessage(1, card).sendToTarget();
        }
    }

    /**
     * Every result sets mSkipRefreshOnce, so the next onStart keeps mExpandedMap. OK results: 1
     * passes the result on and finishes, 2 recharges through the option view, 3 to 7 reload the
     * list, 100 disables the permission-denied dialog and 1024 reopens the detail.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        mSkipRefreshOnce = true;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (getActivity() != null) {
                        setResult2(resultCode, data);
                        finishActivity();
                    }
                    break;
                case 2:
                    mOptionView.confirmAndRecharge();
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    refreshList();
                    break;
                case 100:
                    PreferenceUtils.putBoolean(getContext(), "show_permission_denied_dialog", false);
                    break;
                case 1024:
                    showCardDetail();
                    break;
                default:
                    break;
            }
        } else if (requestCode == 3) {
            if (data != null && data.getBooleanExtra("need_refresh", false)) {
                refreshList();
            }
        } else if (requestCode == 4 || requestCode == 5 || requestCode == 6) {
            refreshList();
        }
    }

    /**
     * Replaces the list and keeps the previous current card selected when it is still present,
     * falling back to position 0. mCardInfo itself is only assigned when it was null, using the
     * first card. After binding, each card gets a background update, location permission is
     * requested, and card-detail bulletins are loaded.
     */
    private void bindCardList(@NonNull List<CardInfo> cards) {
        mExpandedMap.clear();

        // The first card decides auto-click before the adapter gets the list, so the layout
        // manager is configured by the time items are laid out.
        updateFirstCardState(cards);
        mCardList = cards;
        mAdapter.setCards(cards);
        if (mCardInfo == null) {
            mCardInfo = mCardList.get(0);
        } else {
            int indexOfCurrent = mCardList.indexOf(mCardInfo);
            int offset = 0;
            if (indexOfCurrent >= 0) {
                offset = indexOfCurrent;
            }
            // If the current card is gone from the new list, indexOf gives -1 and the selection
            // falls back to 0.
            mLayoutManager.setSelectedPosition(offset);
        }
        mLayoutManager.resetClickFlag();

        for (CardInfo card : mCardList) {
            scheduleCardIcon(card);
        }

        // Location permission is requested after every bind. Its result starts city choice or the
        // permission dialog.
        permissionManager.requestPermissions(PermissionUtils.LOCATION_PERMISSIONS,
                new String[] {
                        getString(R.string.permission_location_summary),
                        getString(R.string.permission_location_summary)},
                results -> onLocationPermissionResult(results));

        loadCardDetail();
    }

    /**
     * cards must be non-empty and its first entry a PayableCardInfo, or get(0) or the cast throws.
     * Auto-click is enabled only when that first card has uncompleted business.
     */
    private void updateFirstCardState(List<CardInfo> cards) {
        PayableCardInfo firstCard = (PayableCardInfo) cards.get(0);
        mLayoutManager.setAutoClickEnabled(firstCard.isHasUncompletedBusiness());
    }

    /**
     * The action is checked again before onCardUpdated, which reads "card_info" or "card_list"
     * from the extras.
     */
    private class CardUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("com.xiaomi.dalmedor.action.UPDATE_CARD_INFO", intent.getAction())
                    || TextUtils.equals("com.xiaomi.dalmedor.action.REPAIR_CARD_LIST", intent.getAction())) {
                onCardUpdated(intent.getExtras());
            }
        }
    }
}
