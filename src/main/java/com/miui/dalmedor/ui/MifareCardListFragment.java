/*
 * Shows the user's door cards in a RecyclerView. When a card is tapped, the content container
 * changes to a scene holding that card, the cards near it and an option panel, and presenter
 * callbacks for product config and balance then fill the panel. Cards load through
 * DoorCardManagePresenter, which answers through the DoorCardManageView methods below, and
 * mLoading stops a second load from starting before the first one answers. onAccountVerified
 * starts a load once the card store passes its sanity check, and activity results and EventBus
 * update events load again later. An empty list sends the user to card selection, and a guide
 * popup points at the car key entrance until that entrance has been clicked once.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import tracking.OneTrackHelper;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.DoorCardProduct;
import com.miui.dalmedor.entity.DoorCardProductConfigItem;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.UpdateMifareCardEvent;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.presenter.doorcardv3.DoorCardManagePresenter;
import com.miui.tsmclient.presenter.doorcardv3.DoorCardManageView;
import com.miui.dalmedor.ui.evreza.CarKeyListActivity;
import com.miui.dalmedor.ui.door.DoorCardSelectActivity;
import com.miui.dalmedor.ui.quick.DoubleClickActivity;
import com.miui.dalmedor.ui.widget.CardWithMoreItemsLayout;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.ui.widget.LocationYTransition;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.BlankCardStore;
import com.miui.dalmedor.util.CardDetailViewPreloader;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.tsmclient.util.PhoneNumberUtils2;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.ViewUtils;

import de.greenrobot.event.EventBus;

import mvp.BasePresenter;

import java.util.List;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AlertDialog;

import animation.EaseInterpolator;

public class MifareCardListFragment extends BaseCardFragment implements DoorCardManageView {

    /**
     * Records the tapped adapter position before opening the option view, because showOptionView
     * and the later dialog and option handlers all read mSelectedPosition.
     */
    private final MifareCardAdapter.OnItemClickListener mItemClickListener = new MifareCardAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            Logger.debug("MifareCardListFragment click position = " + position);
            mSelectedPosition = position;
            showOptionView();
        }
    };
    private RecyclerView mRecyclerView;
    private MifareCardAdapter mAdapter;
    private View mBottomLayout;
    private View mErrorLayout;
    private TextView mErrorDescription;
    private DoorCardManagePresenter mPresenter;
    /**
     * Last list delivered by showMifareCardList; null until the first load answers, and checked as
     * a "has cards" flag by onStart and handleActivityResult.
     */
    private List<CardInfo> mCardInfos;
    private ViewGroup mContentContainer;
    private MifareCardListLayoutManager mLayoutManager;
    /**
     * Used both as an index into mCardInfos and as a RecyclerView child index in showOptionView.
     */
    private int mSelectedPosition;
    private View mRetryButton;
    /**
     * Set by loadCards and cleared by showMifareCardList or showErrorMessage, so a retry can only
     * start once the previous load has answered.
     */
    private boolean mLoading;
    private View mAddNewCardButton;
    private MifareCardOptionView mOptionView;
    private CardWithMoreItemsLayout mMoreItemsLayout;
    private CardDetailViewPreloader mItemViewFactory;
    private AlertDialog mWriteDialog;
    private ImageView mHelpIcon;
    private View mCarKeyEntrance;
    /**
     * Becomes true only once onAccountVerified sees CardInfoManager report sanity for mTag; until
     * then neither the initial load nor EventBus reloads run.
     */
    private boolean mSanityChecked;
    private PopupWindow mGuidePopup;
    /**
     * Posts to the main looper so that the delayed guide popup runs on the UI thread, whatever
     * thread posts it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Request code 0 routes the result to the first branch of handleActivityResult, which reloads
     * on success or closes the screen when no cards exist.
     */
    private void openCardSelectActivity(boolean animated) {
        Intent intent = new Intent(getActivity(), DoorCardSelectActivity.class);
        startActivityForResult(intent, 0);
        if (!animated) {
            // disable activity animation
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Clicks on the option panel and write dialog are tracked under screen name mifareDetail,
     * whereas list-level clicks use mifareList.
     */
    private void reportClick(String domain) {
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName","mifareDetail").putParam("tsm_clickId", domain);
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    /**
     * Centres the popup horizontally over the target and places its bottom edge at the target's
     * top, in window coordinates. Example: a target at x=100, y=800 and 200 wide, with options
     * measuring 120 by 60, gives x = 100 + (200 - 120) / 2 = 140 and y = 800 - 60 = 740. The
     * options view is measured UNSPECIFIED, so it must size itself from its content.
     */
    private int[] calculateOptionsPosition(View targetView, View options) {
        int[] result = new int[2];
        int[] targetLocation = new int[2];
        targetView.getLocationInWindow(targetLocation);
        int buttonWidth = targetView.getWidth();
        options.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int optionsHeight = options.getMeasuredHeight();
        int optionsWidth = options.getMeasuredWidth();
        result[0] = targetLocation[0] +(buttonWidth - optionsWidth) / 2;
        result[1] = targetLocation[1] - optionsHeight;
        return result;
    }

    /**
     * Gives the list child and its copy from getView2 the same transition name, so that the
     * transition framework pairs them across the two scenes and animates the card from its list
     * position rather than fading it in.
     */
    private View createAttachedView(View firstView, int position) {
        String attachTag = String.valueOf(position);
        ViewCompat.setTransitionName(firstView, attachTag);
        View view = mAdapter.getView2(position);
        ViewCompat.setTransitionName(view, attachTag);
        return view;
    }

    /**
     * Does nothing when the activity has no action bar, leaving mHelpIcon null; showMifareCardList
     * checks for that before showing it.
     */
    private void setupCustomerService() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar == null) {
            return;
        }

        mHelpIcon = ViewUtils.createCustomerServiceIcon(getActivity());
        mHelpIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                String url = NetworkUtils.getUrl("views/doorCard/commonQuestion/index.html");
                NextPayNavigator.openHybrid(MifareCardListFragment.this, url,
                        mAppContext.getString(R.string.entrance_card_emulation));
                OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
                eventParams.putParam("tsm_clickId", "customerService").putParam("tsm_screenName", "mifareList");
                OneTrackHelper.track("tsm_pageClick", eventParams);
            }
        });
        // Hidden until showMifareCardList receives a non-empty list.
        mHelpIcon.setVisibility(View.GONE);
        androidx.appcompat.app.ActionBar.LayoutParams params =
                new androidx.appcompat.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.END | Gravity.CENTER_VERTICAL);
        ActionBarUtils.setCustomView(actionBar, mHelpIcon, params);
    }

    /**
     * Reuses one CardWithMoreItemsLayout from the preloader across openings, so the click listener
     * is set again on every call.
     */
    private CardWithMoreItemsLayout layoutMoreItems(View firstView, int position) {
        if (mMoreItemsLayout == null) {
            mMoreItemsLayout = (CardWithMoreItemsLayout)mItemViewFactory.getSecondView();
        }

        mMoreItemsLayout.setOnClickListener(this::onMoreItemsClick);

        // The lower cards are offset by the opened card's own height, so their tops step up from the bottom by shares of
        // the door list's promotion height at any width, each name above the next card.
        mMoreItemsLayout.updateLayoutClearing(mRecyclerView.getChildCount(), position,
                mRecyclerView.getHeight(), firstView.getHeight(),
                R.dimen.door_card_list_promotion_height, true);

        // populate attached view
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            // The loop index is a child index and is also passed as the transition tag and the
            // position for getView2.
            View firstAttachedView = mRecyclerView.getChildAt(i);
            // Skips children that have scrolled wholly above the list's top edge.
            if (firstAttachedView.getBottom() < 0) {
                continue;
            }
            // Stops at the first child whose top no longer fits, so children below it are not
            // copied either.
            if (mMoreItemsLayout.isFull(firstAttachedView.getTop())) {
                break;
            }
            View view = createAttachedView(firstAttachedView, i);
            mMoreItemsLayout.addView(view, i);
        }
        return mMoreItemsLayout;
    }

    /**
     * Reads the target child by mSelectedPosition, which assumes child indices line up with
     * adapter positions.
     */
    private void showOptionView() {
        if (mCardInfos == null || mCardInfos.isEmpty() || !isFragmentActive()) {
            return;
        }
        View targetView = mRecyclerView.getChildAt(mSelectedPosition);

        CardWithMoreItemsLayout moreLayout = layoutMoreItems(targetView, mSelectedPosition);

        // play transition
        TransitionSet set = new TransitionSet();
        LocationYTransition transition = new LocationYTransition();
        Fade fade = new Fade();
        fade.addTarget(R.id.options);
        set.addTransition(transition).addTransition(fade).setDuration(300).setInterpolator(new EaseInterpolator());
        // Swaps the container's content to the more-items layout; the recycler view leaves the
        // hierarchy until dismissOptionView swaps it back.
        TransitionManager.go(new Scene(mContentContainer, moreLayout), set);

        if (mOptionView == null) {
            mOptionView = (MifareCardOptionView) mItemViewFactory.getThirdView();
        }
        MifareCardInfo cardInfo = (MifareCardInfo) mCardInfos.get(mSelectedPosition);
        mOptionView.bindCard(cardInfo, this);
        // The second argument tells the layout whether the selected card is the last in the list.
        moreLayout.setOptionsView(mOptionView, mSelectedPosition == mCardInfos.size() - 1);
        // Product details come back through showProductConfig and are applied only if mOptionView
        // still exists.
        mPresenter.queryProductConfig(cardInfo.getProductId());

        // The balance query runs only for rechargeable cards; showBalance, showBalanceValue or
        // showBalanceError then replace the loading state.
        if (cardInfo.isSupportRecharge()) {
            mOptionView.hideBalance();
            mOptionView.showBalanceLoading();
            mPresenter.queryBalance(cardInfo.getCid());
        }
        mOptionView.setOnViewClickListener(this::handleItemAction);
        // Makes the fragment's root view not focusable and hides it from accessibility while the
        // option scene is shown.
        getView().setFocusable(false);
        getView().setFocusableInTouchMode(false);
        getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private void onMoreItemsClick(View view) {
        dismissOptionView();
    }

    /**
     * Item types outside the four checked here are ignored.
     */
    private void handleItemAction(DoorCardProductConfigItem item) {
        if (item.isTypeOfAction()) {
            AppUtils.launchApp(mAppContext, item.getItemLinkPkgName());
        } else if (item.isTypeOfWeb()) {
            Intent intent = new Intent("com.miui.nextpay.intent.action.HYBRID");
            intent.setPackage("com.miui.nextpay");
            intent.putExtra("com.miui.sdk.hybrid.extra.URL", item.getItemLink());
            intent.putExtra("default_title", mAppContext.getResources().getString(R.string.door_card_title));
            // A negative request code matches no branch of handleActivityResult.
            startActivityForResult(intent, -1);
        } else if (item.isTypeOfScheme()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getItemLink()));
            startActivity(intent);
        } else if (item.isTypeOfPhone()) {
            PhoneNumberUtils2.dialNumber(mAppContext, item.getItemContent());
        }
    }

    private void onRetryClick(View v) {
        mErrorLayout.setVisibility(View.GONE);
        // The error layout is hidden first; showErrorMessage shows it again if this retry fails
        // with code 2.
        loadCards(true);
    }

    private void onAddNewCardClick(View v) {
        openCardSelectActivity(true);
    }

    private void onCarKeyEntranceClick(View v) {
        if (mGuidePopup != null) {
            mGuidePopup.dismiss();
        }
        Intent intent = new Intent(mAppContext, CarKeyListActivity.class);
        startActivity(intent);
        // This flag stops showMifareCardList from showing the guide popup on later loads.
        if (!PreferenceUtils.getBoolean(mAppContext, "car_key_entrance_clicked", false)) {
            PreferenceUtils.putBoolean(mAppContext, "car_key_entrance_clicked", true);
        }
    }

    private void onRetryWriteClick(final MifareCardInfo requestInfo,
                                   DialogInterface dialog, int which) {
        // Retrying closes the dialog and starts issuing again through request code 5.
        mWriteDialog.dismiss();
        startIssuingActivity(requestInfo);
        reportClick("upDatingContinue");
    }

    private void onWriteSucceededClick(MifareCardInfo requestInfo,
                                       DialogInterface dialog, int which) {
        // Without a card there is nothing to report, so the dialog stays open.
        if (requestInfo == null) {
            return;
        }
        mWriteDialog.dismiss();
        // Progress stays up until showOverwriteSuccess or showOverwriteError calls stopProgress.
        showProgressError();
        mPresenter.noticeServerCardSectorHasBeenOverwritten(requestInfo.getCid());
        reportClick("upDatingSuccess");
    }

    private void showGuidePopup() {
        // Runs after a posted delay, so the fragment may no longer be active by then.
        if (!isFragmentActive()) {
            return;
        }
        // The popup must already have been created, which showMifareCardList does before posting.
        View contentView = mGuidePopup.getContentView();
        int[] location = calculateOptionsPosition(mCarKeyEntrance, contentView);
        mGuidePopup.showAtLocation(mCarKeyEntrance, Gravity.NO_GRAVITY, location[0], location[1]);
    }

    private void loadCards(boolean showProgress) {
        // Ignores the call while a load is pending, so onStart, onNewIntent, retry and activity
        // results cannot stack loads.
        if (mLoading) {
            return;
        }
        if (showProgress) {
            showProgress();
        }
        mLoading = true;
        // The preloader is handed over so the presenter can prepare item views together with the
        // list.
        mPresenter.loadMifareCardList(mItemViewFactory);
    }

    private void showGuidePopupNow() {
        showGuidePopupDelayed(0);
    }

    /**
     * Each call posts a new callback; none are removed when the view goes away.
     */
    private void showGuidePopupDelayed(int delayMillis) {
        mHandler.postDelayed(this::showGuidePopup, delayMillis);
    }

    private void dismissOptionView() {
        // Detaches the option view so it can be added again on the next showOptionView.
        if (mOptionView != null && mOptionView.getParent() != null) {
            ViewGroup optionsParent = (ViewGroup) mOptionView.getParent();
            optionsParent.removeView(mOptionView);
        }
        if (mWriteDialog != null && mWriteDialog.isShowing()) {
            mWriteDialog.dismissWithoutAnimation();
        }
        // Puts the recycler view back as the container's content.
        Scene scene = new Scene(mContentContainer, mRecyclerView);
        TransitionSet set = new TransitionSet();
        set.addTransition(new LocationYTransition())
                .setDuration(300);
        TransitionManager.go(scene, set);
    }

    @Override
    public void onResume() {
        // Registration in onResume and removal in onPause are paired, so update events arrive only
        // while the fragment is resumed.
        EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    public void showBalanceError(String errorMsg) {
        if (mOptionView != null) {
            mOptionView.showBalanceRefreshFailed();
        }
        ViewUtils.showToast(mAppContext, errorMsg);
    }

    @Override
    public void showRechargeUrlError(String message) {
        hideProgress();
        ViewUtils.showToast(mAppContext, message);
    }

    protected void onPrepareContent() {
    }

    @Override
    public void showTradeLogUrl(String url) {
        hideProgress();
        if (ViewUtils.isActivityAlive(this)) {
            NextPayNavigator.startHybridForResult(this, url,
                    getString(R.string.card_detail_transaction_inquiry), null, 3);
        }
    }

    @Override
    public void showRechargeUrl(String url) {
        hideProgress();
        if (ViewUtils.isActivityAlive(this)) {
            NextPayNavigator.startHybridForResult(this, url,
                    getString(R.string.card_detail_recharge_now), null, 4);
        }
    }

    /**
     * Request codes 0 to 2 reload the list when the result is RESULT_OK, and 5 asks the option
     * view to refresh its balance whatever the result.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                loadCards(false);
            } else if (mCardInfos == null || mCardInfos.isEmpty()) {
                ViewUtils.finishActivity(mActivity, getArguments());
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                loadCards(false);
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                loadCards(false);
            } else if (data != null) {
                int errorCode = data.getIntExtra("error_code", -1);
                String errorDesc = data.getStringExtra("error_desc");
                // Only error code 90020 is shown to the user; other failures from request 2 are
                // silent.
                if (errorCode == 90020) {
                    ViewUtils.showToast(mAppContext, errorDesc);
                }
            }
        } else if (requestCode == 5) {
            if (mOptionView != null) {
                mOptionView.requestBalanceRefresh();
            }
        }
    }

    @Override
    protected void onAccountVerified() {
        super.onAccountVerified();

        // Runs at most until a sanity check passes; later verifications skip this block.
        if (!mSanityChecked) {
            CardInfoManager cardInfoManager = CardInfoManager.getInstance(mAppContext);
            if (cardInfoManager.isSanity(mTag)) {
                mSanityChecked = true;
                loadCards(true);
            }
        }
    }

    @Override
    public void showProductConfig(DoorCardProduct product) {
        if (mOptionView != null) {
            mOptionView.setProductDetail(product);
        }
    }

    public void startIssuingActivity(MifareCardInfo cardInfo) {
        if (isFragmentActive()) {
            FragmentActivity activity = getActivity();
            // Returns before the AID check when there is no card.
            if (cardInfo == null)
                return;
            String aid = cardInfo.mAid;
            // Without an activity or an AID no issuing screen starts, but the click is still
            // tracked below.
            if (activity != null && !TextUtils.isEmpty(aid)) {
                Intent newIntent = DoubleClickActivity.createIntent(activity,
                        aid, "blankCardIssuing", false);
                startActivityForResult(newIntent, 5);
            }
        }
        // Runs even when the fragment is inactive or nothing was started.
        reportClick("upDating");
    }

    public void showWriteConfirmDialog(final MifareCardInfo requestInfo) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Stored in mWriteDialog so the button handlers, dismissOptionView and onDestroyView can
        // close it.
        mWriteDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.blank_card_common_dialog_title)
                .setMessage(context.getString(R.string.blank_card_write_confirm_dialog_msg))
                .setNegativeButton(context.getString(R.string.blank_card_write_confirm_dialog_btn_retry),
                        (dialog, which) -> onRetryWriteClick(requestInfo, dialog, which))
                .setPositiveButton(context.getString(R.string.blank_card_write_confirm_dialog_btn_succeed),
                        (dialog, which) -> onWriteSucceededClick(requestInfo, dialog, which))
                .create();
        mWriteDialog.setCancelable(true);
        mWriteDialog.show();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtils.setMarginHorizontal(mBottomLayout, R.dimen.common_fab_margin_end);
        mAdapter.refreshMargins();
        // The popup was placed from the entrance's window position at the time it was shown, so it
        // is shown again to follow the new margins.
        if (mGuidePopup != null && mGuidePopup.isShowing()) {
            mGuidePopup.dismiss();
            showGuidePopupNow();
        }
        if (mMoreItemsLayout != null) {
            mMoreItemsLayout.updateMarginsForScreen(mAppContext);
        }
    }

    @Override
    public void showErrorMessage(int errorCode, int message) {
        Logger.error("failed to load mifare card list, errorCode: " + errorCode);
        hideProgress();
        // Cleared before any UI work so a retry or a reload can start again.
        mLoading = false;
        // Code 2 replaces the whole content with the error layout and retry button; any other code
        // only shows a toast and leaves the current list in place.
        if (errorCode != 2) {
            Toast.makeText(mAppContext, message, Toast.LENGTH_SHORT).show();
        } else {
            if (mGuidePopup != null && mGuidePopup.isShowing()) {
                mGuidePopup.dismiss();
            }
            mContentContainer.setVisibility(View.GONE);
            mErrorLayout.setVisibility(View.VISIBLE);
            mErrorDescription.setText(message);
            mRetryButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showOverwriteSuccess(String key) {
        stopProgress();
        if (mOptionView != null) {
            mOptionView.markSectorOverwritten();
            // The stored blank card is cleared only when the option view exists.
            BlankCardStore.clearBlankCard(key);
        }
    }

    @Override
    public void showBalance(String balance) {
        if (mOptionView != null) {
            mOptionView.setBalance(balance);
        }
    }

    @Override
    public void showOverwriteError(int errorCode, String desc) {
        stopProgress();
        if (mActivity != null) {
            ViewUtils.showToast(mActivity,
                    ErrorMessages.getErrorMessage(mActivity, errorCode, desc));
        }
    }

    @Override
    public void showMifareCardList(final List<CardInfo> cardInfos) {
        // An inactive fragment drops the result without clearing mLoading.
        if (!isFragmentActive()) {
            return;
        }
        mCardInfos = cardInfos;
        hideProgress();
        mContentContainer.setVisibility(View.VISIBLE);
        mLoading = false;
        if (cardInfos == null || cardInfos.isEmpty()) {
            // With no cards the user goes straight to card selection, without an animation.
            openCardSelectActivity(false);
        } else {
            if (mHelpIcon != null) {
                mHelpIcon.setVisibility(View.VISIBLE);
            }
            mAddNewCardButton.setVisibility(View.VISIBLE);
            mCarKeyEntrance.setVisibility(View.VISIBLE);
            boolean entranceClicked = PreferenceUtils.getBoolean(mAppContext, "car_key_entrance_clicked", false);
            boolean autoClick = false;
            if (!entranceClicked) {
                if (mGuidePopup == null) {
                    // Created once and kept; showGuidePopup reuses its content view for measuring.
                    mGuidePopup = new PopupWindow(LayoutInflater.from(getContext()).inflate(
                            R.layout.car_key_entrance_guide_tip, null),
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                // Delayed 300 ms, presumably so the entrance is laid out before its window
                // position is read.
                showGuidePopupDelayed(300);
            }
            // mCardInfo from the base class names a card to open. Example: if it matches the third
            // card, index becomes 2, it is cleared so later reloads do not select it again, and
            // autoClick is turned on.
            int index = -1;
            CardInfo temp = mCardInfo;
            if (temp != null && mCardInfos.contains(temp)) {
                index = mCardInfos.indexOf(temp);
                mCardInfo = null;
            }
            // A first card with an abnormal status also turns on auto-click, with index still -1.
            if (index > -1 || ((MifareCardInfo) mCardInfos.get(0)).isUnnormalCardStatus() ) {
                autoClick = true;
            }
            mLayoutManager.setSelectedPosition(index);
            mLayoutManager.setAutoClickEnabled(autoClick);
            // Flag and selection are set before setCards so that the layout manager applies them
            // to the new items.
            mLayoutManager.resetClickFlag();
            mAdapter.setCards(mCardInfos);
        }
    }

    @Override
    public void showBalanceValue(int balance) {
        if (mOptionView != null) {
            // The int balance is formatted through DateUtils.formatBalance before being shown.
            mOptionView.setBalance(DateUtils.formatBalance(balance));
        }
    }

    @Override
    public View createContentView(
             LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mifare_card_list_fragment, container, false);
    }

    @Override
    protected int getExtraBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.common_fab_margin_bottom);
    }

    @Override
    protected View getBottomAdjustView() {
        return mBottomLayout;
    }

    @Override
    protected ViewGroup getInsetsTarget(View currentFocus) {
        return mRecyclerView;
    }

    @Override
    public BasePresenter getPresenter() {
        return super.getPresenter();
    }

    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected BasePresenter createPresenter() {
        // Kept in mPresenter as well, since each presenter call in this class goes through that
        // typed field.
        mPresenter = new DoorCardManagePresenter();
        return mPresenter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "mifareList");
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    @Override
    public void onDestroyView() {
        if (mGuidePopup != null && mGuidePopup.isShowing()) {
            mGuidePopup.dismiss();
        }
        if (mWriteDialog != null && mWriteDialog.isShowing()) {
            mWriteDialog.dismiss();
        }
        // Running transitions are stopped before the base class tears the view down.
        ViewUtils.removeRunningTransitions(mContentContainer);
        super.onDestroyView();
    }

    /**
     * Under the EventBus naming convention this handler is called on the main thread.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(UpdateMifareCardEvent event) {
        // Does nothing before the sanity check; otherwise it collapses the option scene and loads
        // directly through the presenter, without the mLoading guard.
        if (event != null && mSanityChecked) {
            dismissOptionView();
            mPresenter.loadMifareCardList(mItemViewFactory);
        }
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads only when cards were already shown, collapsing any open option scene because the
        // list is about to be replaced.
        if (mCardInfos != null && !mCardInfos.isEmpty()) {
            dismissOptionView();
            loadCards(false);
        }
    }

    @Override
    public void onStop() {
        // Balance results cached by the presenter are dropped, so balances are queried again after
        // the fragment is stopped.
        mPresenter.clearBalanceCache();
        super.onStop();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        mContentContainer = v.findViewById(R.id.content_container);
        mRecyclerView = v.findViewById(R.id.list);
        mRecyclerView.setHasFixedSize(true);

        mAdapter = new MifareCardAdapter(mAppContext);
        mAdapter.setOnItemClickListener(mItemClickListener);
        mRecyclerView.setAdapter(mAdapter);
        mLayoutManager = new MifareCardListLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mLayoutManager.setRecyclerView(mRecyclerView);
        // Removes the cap on recycled views of type 0 so that no item view in the pool is
        // discarded.
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, Integer.MAX_VALUE);

        mErrorLayout = v.findViewById(R.id.error_layout);
        mErrorDescription = v.findViewById(R.id.error_description);
        mRetryButton = v.findViewById(R.id.button_retry);
        mRetryButton.setOnClickListener(this::onRetryClick);

        mBottomLayout = v.findViewById(R.id.bottom_layout);
        mAddNewCardButton = v.findViewById(R.id.add_new_card);
        mAddNewCardButton.setOnClickListener(this::onAddNewCardClick);

        mCarKeyEntrance = v.findViewById(R.id.car_key_entrance);
        mCarKeyEntrance.setOnClickListener(this::onCarKeyEntranceClick);

        setupCustomerService();

        // Built with the list item layout, the more-items layout and the option view layout;
        // layoutMoreItems and showOptionView later fetch them as the second and third views.
        mItemViewFactory = new CardDetailViewPreloader(mActivity,
                R.layout.mifare_card_list_item,
                mRecyclerView,
                R.layout.view_with_more_item_layout, null,
                R.layout.mifare_card_option_view, null);
        mAdapter.setItemViewProvider(mItemViewFactory);
    }

    public void onNewIntent(Intent intent) {
        // Reloads with a progress indicator unless a load is already pending.
        loadCards(true);
    }

}
