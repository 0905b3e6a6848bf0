/*
 * Shows the sharing screen for one car key: the owner's key in a header, and the keys shared from
 * it split into an active section and an expired section. Loading runs as a chain of view model
 * callbacks. loadState(keyId) delivers the card info to onCardInfoResult, which asks for access
 * control. Its success triggers requestAction, whose result fills cardList and rebuilds the
 * adapter groups in updateSharingGroups. Broadcasts, a successful return from the detail screen
 * and the config-update hooks all re-run requestAction with the stored cardInfo; with no shared
 * keys the screen hands over straight to the share flow.
 */
package com.miui.dalmedor.ui.evreza;

import carkey.ErrorCodes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tracking.OneTrackHelper;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.entity.UIConfig;
import com.miui.dalmedor.entity.evreza.AccessControlResponseInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.util.AccessControlDialog;
import com.miui.dalmedor.util.BalanceFormatter;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.SpanUtils;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.viewmodel.AccessControlViewModel;
import com.miui.dalmedor.vm.CardKeyViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * mActivity, mAppContext, the progress helpers, finishActivity, startForResult and the update and
 * retry dialogs are not declared here and come from the superclass chain.
 */
public class CarKeySharingFragment extends KeyConfigUpdateFragment {
    /**
     * The error views are found in onViewCreated. Each failure path shows errorLayout and sets a
     * new listener on retryButton, so retry always repeats the latest failed step.
     */
    private View errorLayout;
    private TextView errorDescView;
    private Button retryButton;
    private RecyclerView recyclerView;
    private CarKeySharingAdapter adapter;
    /**
     * Stays null until the list first scrolls past its header; after that it is only switched
     * between visible and gone.
     */
    private View ceilingHeaderView;
    private LinearLayoutManager layoutManager;

    /**
     * Either read from the arguments, with "CCC" as the default, or derived from the passed card.
     * It selects the CardKeyViewModel variant and is sent with the access control request.
     */
    private String protocolType;
    private String keyId;
    /**
     * The owner's key, null until onCardInfoResult succeeds. Every requestAction call and the
     * header binding read it.
     */
    private CarKeyCardInfo cardInfo;
    /**
     * Reused across refreshes: each successful result clears and refills it, so
     * updateSharingGroups always groups the latest list.
     */
    private List<CarKeyCardInfo> cardList = new ArrayList<>();
    private CardKeyViewModel viewModel;
    private AccessControlViewModel accessControlViewModel;
    /**
     * Kept so onDestroyView can release a dialog that is still showing.
     */
    private AccessControlDialog accessControlDialog;
    /**
     * The per-key action built in onPostCreate; the receiver compares incoming actions against it.
     */
    private String shareActionName;

    private DebouncedClickListener shareClickListener = new DebouncedClickListener() {
        @Override
        protected void onSafeClick(View v) {
            // Parsing shareableKeys: "3" continues, while "0" or a negative value shows the limit
            // tip. A null or non-numeric value throws NumberFormatException and shows the
            // bad-response tip. In both refusal cases nothing opens and no click is tracked.
            try {
                int count = Integer.parseInt(cardInfo.getShareableKeys());
                if (count <= 0) {
                    Toast.makeText(mAppContext, R.string.car_key_share_limited_tip, Toast.LENGTH_SHORT).show();
                    return;
                }

            } catch (NumberFormatException e) {
                LogUtil.error("parse shareableKeys", e);
                Toast.makeText(mAppContext, R.string.wrong_rsp_from_server, Toast.LENGTH_SHORT).show();
                return;
            }

            // Opened as a new page so this list stays underneath. The click is recorded only after
            // the share flow has started.
            openShareActivity(true);
            OneTrackHelper.EventParams shareButtonClickParams = new OneTrackHelper.EventParams();
            shareButtonClickParams
                    .putParam("tsm_screenName", "tsm_carKeyShare")
                    .putParam("tsm_clickId", "toShare");
            OneTrackHelper.track("tsm_pageClick", shareButtonClickParams);
        }
    };

    // longest remaining time first
    private static int compareActiveKeys(CarKeyCardInfo carKey1, CarKeyCardInfo carKey2) {
        // The swapped argument order sorts in descending order. Non-virtual active keys carry
        // Long.MAX_VALUE, so they come before any virtual key that has a finite remaining time.
        return Long.compare(carKey2.getRemainingTime(), carKey1.getRemainingTime());
    }

    // longest remaining time first
    private static int compareExpiredKeys(CarKeyCardInfo carKey1, CarKeyCardInfo carKey2) {
        // Every expired key is stored with a remaining time of -1, so all of them compare equal.
        // List.sort is stable, so they keep their cardList order.
        return Long.compare(carKey2.getRemainingTime(), carKey1.getRemainingTime());
    }

    /**
     * Needs cardInfo; without it the activity is closed. It writes a remainingTime into each card,
     * which the sort and SharingItem's text and disabled state then read. An empty cardList leaves
     * the adapter's existing groups untouched.
     */
    private void updateSharingGroups() {
        if (cardInfo == null) {
            finishActivity();
            return;
        }

        adapter.setHeaderInfo(new CarKeySharingAdapter.SharingHeaderInfo() {
            @Override
            public String getCoverUrl() {
                // A missing product or empty card art yields an empty URL rather than null.
                if (cardInfo.getProduct() != null && !TextUtils.isEmpty(cardInfo.getProduct().getCardArt())) {
                    return cardInfo.getProduct().getCardArt();
                }
                return "";
            }

            @Override
            public String getTitle() {
                // The product name followed by the title suffix string.
                return cardInfo.getProduct().getProductName() + getString(R.string.car_key_share_car_key_title);
            }

            @Override
            public String getSubtitle() {
                return cardInfo.getCardName();
            }
        });

        if (!CollectionUtils.isListEmpty(cardList)) {
            List<CarKeyCardInfo> activeCards = new ArrayList<>();
            List<CarKeyCardInfo> expiredCards = new ArrayList<>();

            for (int i = 0, size = cardList.size(); i < size; i++) {
                CarKeyCardInfo carKey = cardList.get(i);
                // For a virtual key, remaining time is validTo minus the server-supplied current
                // time from UIConfig, both parsed with the same pattern. For example, validTo
                // 10,000 ms and current 4,000 ms give 6,000 and an active key. Equal times give 0,
                // still active, and a current time past validTo stores -1 and files the key as
                // expired.
                if (carKey.isVirtualCard()) {
                    String validToStr = carKey.getValidTo();
                    long validToMs = BalanceFormatter.parseTime(validToStr, "yyyy-MM-dd HH:mm:ss");
                    long currentTimeMs = BalanceFormatter.parseTime(carKey.getUIConfig().getCurrentTime(), "yyyy-MM-dd HH:mm:ss");
                    if (currentTimeMs <= validToMs) {
                        carKey.setRemainingTime(validToMs - currentTimeMs);
                        activeCards.add(carKey);
                    } else {
                        carKey.setRemainingTime(-1L);
                        expiredCards.add(carKey);
                    }

                } else {
                    // A non-virtual key has no validity window here. Status 4 is filed as expired
                    // with -1, and any other status as active with Long.MAX_VALUE; SharingItem
                    // returns its text before reaching the countdown for non-virtual cards.
                    if (carKey.getStatus() == 4) {
                        carKey.setRemainingTime(-1L);
                        expiredCards.add(carKey);
                    } else {
                        carKey.setRemainingTime(Long.MAX_VALUE);
                        activeCards.add(carKey);
                    }
                }
            }

            List<CarKeySharingAdapter.SharedGroupInfo> groups = new ArrayList<>();
            if (!CollectionUtils.isListEmpty(activeCards)) {
                activeCards.sort((carKey1, carKey2) -> compareActiveKeys(carKey1, carKey2));
                groups.add(new SharingSection(mAppContext, getResources().getString(R.string.car_key_sharing_desc), activeCards));
            }

            if (!CollectionUtils.isListEmpty(expiredCards)) {
                expiredCards.sort((carKey1, carKey2) -> compareExpiredKeys(carKey1, carKey2));
                // The description title appears only once. When active keys exist, the expired
                // section gets an empty title; otherwise it takes the description itself.
                groups.add(new SharingSection(mAppContext, groups.size() > 0 ? "" : getResources().getString(R.string.car_key_sharing_desc), expiredCards));
            }
            adapter.setGroups(groups);
        }
    }

    /**
     * The header is added to the RecyclerView's parent, so it floats above the list instead of
     * scrolling with it, and it is bound to the same share listener as the in-list header. Returns
     * without doing anything while no activity is attached.
     */
    private void setCeilingHeaderVisible(boolean visible) {
        //lazy load
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        if (ceilingHeaderView == null) {
            ceilingHeaderView = LayoutInflater.from(activity).inflate(
                    R.layout.car_key_sharing_ceiling_new_header, recyclerView, false);
            ((ViewGroup) recyclerView.getParent()).addView(ceilingHeaderView);
            adapter.bindCeilingHeader(ceilingHeaderView, shareClickListener);
            // A clickable view consumes touches, so taps on the pinned header do not reach the
            // list rows beneath it.
            ceilingHeaderView.setClickable(true);
        }
        ceilingHeaderView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Repeats requestAction with the action type taken from the failed result. The error layout is
     * hidden while the new request runs.
     */
    private void onRetryClick(final String actionType, View view) {
        showProgressMessage(getString(R.string.loading));
        viewModel.requestAction(cardInfo, "ALL", actionType);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Receives the result of requestAction. A success with an empty list skips the list and opens
     * the share flow in place through openShareActivity(false); a non-empty list replaces cardList
     * and rebuilds the groups.
     */
    private void onCardKeyResult(ServiceResult result) {
        hideProgress();
        if (result.isSuccess()) {
            errorLayout.setVisibility(View.GONE);

            List<CarKeyCardInfo> cards = (List<CarKeyCardInfo>) result.data[0];
            if (CollectionUtils.isListEmpty(cards)) {
                openShareActivity(false);
            } else {
                cardList.clear();
                cardList.addAll(cards);

                updateSharingGroups();
            }
        } else {
            // show error
            if (cardInfo.isDigitalCarKeyCard()) {
                if (result.code == 20004) {
                    // show update error view
                    showUpdateDialog();
                    return;
                } else if (result.code == 23001) {
                    showRetryDialog();
                    return;
                }
            }

            errorLayout.setVisibility(View.VISIBLE);
            errorDescView.setText(ErrorCodes.getErrorText(mAppContext, result.code));
            // On failure, data[0], when present, is the action type to repeat. For example, a
            // result carrying "X" makes retry call requestAction(cardInfo, "ALL", "X"); a result
            // without data retries with "".
            final String actionType = (result.data != null && result.data.length > 0) ? (String) result.data[0] : "";
            retryButton.setOnClickListener(v -> {
                onRetryClick(actionType, v);
            });
        }
    }

    /**
     * Replaces this fragment within the same activity, passing the owner card and device type "n".
     * These are the same extras openShareActivity puts on the new-sharing activity intent.
     */
    private void openSharingFragment() {
        Fragment fragment = new CarKeyNewSharingFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("card_info", cardInfo);
        bundle.putString("shareeDeviceType", "n");
        fragment.setArguments(bundle);
        ViewUtil.replaceContentFragment(mActivity, fragment, false);

    }

    /**
     * newPage true opens the share screen on top of this one, and false replaces this screen.
     * Digital cards whose sharing config allows wearables go to ShareeDeviceTypeActivity in both
     * cases. Other cards get either the new-sharing activity or the in-place fragment.
     */
    private void openShareActivity(boolean newPage) {
        Intent startIntent = null;
        CarKeyCardInfo.SharingConfig sharingConfig = cardInfo.getSharingConfig();
        if (sharingConfig != null && sharingConfig.isShareSupportedToWearable() && cardInfo.isDigitalCarKeyCard()) {
            startIntent = new Intent(mActivity, ShareeDeviceTypeActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, an instance already in the task is brought forward
            // and reused instead of a second one being stacked.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startIntent.putExtra("card_info", cardInfo);
            startActivity(startIntent);
            if (!newPage) {
                //to quit no animation
                mActivity.overridePendingTransition(0, 0);
                finishActivity();
            }
        } else {
            if (newPage) {
                startIntent = CarKeyNewSharingActivity.newIntent(mAppContext);
                startIntent.putExtra("card_info", cardInfo);
                startIntent.putExtra("shareeDeviceType", "n");
                startActivity(startIntent);
            } else {
                openSharingFragment();
            }
        }
    }


    /**
     * Restarts the whole chain from loadState, because here the card info itself failed to load;
     * onRetryClick only repeats requestAction.
     */
    private void onLoadRetryClick(View v) {
        showProgressMessage(getString(R.string.loading));
        viewModel.loadState(keyId);
        errorLayout.setVisibility(View.GONE);
    }


    /**
     * Receives the result of loadState. Success stores cardInfo and requests access control under
     * "CAR_KEY_SHARE". Failure hides progress and shows the error view, with retry wired to
     * onLoadRetryClick.
     */
    private void onCardInfoResult(final Bundle savedInstanceState, ServiceResult result) {
        if (result.isSuccess()) {
            Object data = result.data[0];
            String vehicleBrandIdAndOemId;
            if (data instanceof ICCOACarKeyCardInfo) {
                cardInfo = (ICCOACarKeyCardInfo) data;
                // ICCOA keys are identified by the OEM id and the brand id joined with "_": "O1"
                // and "B2" give "O1_B2". Other keys send the brand id alone.
                vehicleBrandIdAndOemId = ((ICCOACarKeyCardInfo) cardInfo).getVehicleOEMId() + "_" + cardInfo.getVehicleBrandId();
            } else {
                cardInfo = (CarKeyCardInfo) data;
                vehicleBrandIdAndOemId = cardInfo.getVehicleBrandId();
            }
            // The last argument tells the view model whether the fragment is being recreated from
            // saved state.
            accessControlViewModel.requestAccessControlWithFlag(protocolType, "CAR_KEY_SHARE", vehicleBrandIdAndOemId, savedInstanceState != null);
        } else {
            hideProgress();
            errorLayout.setVisibility(View.VISIBLE);
            errorDescView.setText(ErrorMessages.getErrorMessage(mAppContext, result.code, result.message));
            retryButton.setOnClickListener(v -> {
                onLoadRetryClick(v);
            });
        }
    }

    /**
     * Ignored until cardInfo is set. Success loads all shared keys. Failure either shows an
     * AccessControlDialog with finishActivity as its callback, or shows a toast with the error and
     * finishes at once.
     */
    private void onAccessControlResult(ServiceResult result) {
        if (cardInfo == null) return;
        if (result.isSuccess()) {
            viewModel.requestAction(cardInfo, "ALL", null);
        } else {
            hideProgress();
            if (result.data != null && result.data.length > 0) {
                // data[0] must be an AccessControlUIInfo here, and only when isDialog() is true is
                // the dialog path taken.
                AccessControlResponseInfo.AccessControlUIInfo uiInfo = (AccessControlResponseInfo.AccessControlUIInfo) result.data[0];
                if (uiInfo.isDialog()) {
                    accessControlDialog = new AccessControlDialog(this);
                    accessControlDialog.show(uiInfo, this::finishActivity);
                    return;
                }
            }
            Context context = this.mAppContext;
            ViewUtil.showToast(context, ErrorMessages.getErrorMessage(context, result.code, result.message));
            finishActivity();
        }
    }

    /**
     * Opens the detail screen for the tapped shared key and passes the owner card as extra_data.
     * Request code 1 is the code onActivityResult checks before refreshing.
     */
    private void onCardClick(View v, CarKeyCardInfo card) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("card_info", card);
        bundle.putParcelable("extra_data", cardInfo);
        bundle.putInt("extra_actionbar_title", R.string.car_key_sharing_page_title);

        Intent startIntent = CarKeySharedKeyDetailActivity.newIntent(getContext(), bundle);
        startForResult(startIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the detail screen triggers a reload; any other result leaves the
        // list as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            viewModel.requestAction(cardInfo, "ALL", null);
        }
    }

    /**
     * Reads the arguments, creates both view models with their observers and registers the
     * receiver. viewModel must exist before onViewCreated calls loadState. The status observer
     * captures savedInstanceState so that onCardInfoResult can report a recreation.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // extra_digital_key_id takes precedence over card_info. With card_info, digital keys
            // map to "CCC" and others to "ICCOA_V2". The local cardInfo here shadows the field,
            // which stays null until onCardInfoResult.
            if (bundle.containsKey("extra_digital_key_id")) {
                keyId = bundle.getString("extra_digital_key_id");
                protocolType = bundle.getString("protocolType", "CCC");
            } else if (bundle.containsKey("card_info")) {
                CarKeyCardInfo cardInfo = bundle.getParcelable("card_info");
                keyId = cardInfo.getKeyId();
                protocolType = cardInfo.isDigitalCarKeyCard() ? "CCC" : "ICCOA_V2";
            }
        }

        CardKeyViewModel.Factory factory = new CardKeyViewModel.Factory(
                mActivity.getApplication(), protocolType);
        viewModel = new ViewModelProvider(this, factory).get(CardKeyViewModel.class);
        // The observers are tied to the fragment's lifecycle, so results arriving after it is
        // destroyed are not delivered.
        viewModel.getResultData().observe(this, this::onCardKeyResult);
        viewModel.getStatusData().observe(this, result -> {
            onCardInfoResult(savedInstanceState, result);
        });

        accessControlViewModel = new ViewModelProvider(this).get(AccessControlViewModel.class);
        accessControlViewModel.getAccessControlResult().observe(this, this::onAccessControlResult);

        // The action name is per key; for example, key id "K1" gives
        // "com.miui.dalmedor.action.UPDATE_SHARED_KEY_K1". Only updates for this key reach the
        // local receiver.
        shareActionName = String.format("com.miui.dalmedor.action.UPDATE_SHARED_KEY_%s", keyId);
        //register broadcast receiver
        IntentFilter filter = new IntentFilter(shareActionName);
        // The per-key action goes through LocalBroadcastManager, while the invitation action is
        // registered with the activity as not exported. onDestroyView removes the receiver from
        // both.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(cardUpdateReceiver, filter);
        //register new share invite broadcast receiver
        IntentFilter shareFilter = new IntentFilter("com.miui.dalmedor.action.UPDATE_SHARED_INVITATION");
        ContextCompat.registerReceiver(mActivity, cardUpdateReceiver, shareFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * One receiver handles both actions. It refreshes only when the keyId extra matches the loaded
     * card's key, and passes the broadcast's actionType on to requestAction; cardInfo must already
     * be loaded.
     */
    private BroadcastReceiver cardUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // update card status
            final String action = intent.getAction();
            if (TextUtils.equals(action, shareActionName)
                    || TextUtils.equals(action, "com.miui.dalmedor.action.UPDATE_SHARED_INVITATION")) {
                final String keyId = intent.getStringExtra("keyId");
                final String actionType = intent.getStringExtra("actionType");
                if (TextUtils.equals(keyId, cardInfo.getKeyId())) {
                    viewModel.requestAction(cardInfo, "ALL", actionType);
                }
            }
        }
    };

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.car_key_sharing_list, container, false);
    }

    @Override
    protected ViewGroup getInsetsTarget(View rootView) {
        return recyclerView;
    }

    /**
     * Binds the views and the adapter, sets up the pinned-header scrolling, then shows progress
     * and starts loading; the chain continues in onCardInfoResult.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(
                    view.getResources().getString(R.string.car_key_sharing_page_title));
        }

        errorLayout = view.findViewById(R.id.error_layout);
        errorDescView = errorLayout.findViewById(R.id.error_description);
        retryButton = errorLayout.findViewById(R.id.button_retry);

        adapter = new CarKeySharingAdapter();

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // pin the share header on top once the list header has scrolled away
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Index 1 or beyond shows the pinned header and index 0 hides it, so the header
                // stays pinned while scrolling further down.
                int position = layoutManager.findFirstVisibleItemPosition();
                // An empty list returns NO_POSITION (-1), which matches neither branch and leaves
                // the header as it was.
                if (position >= 1) {
                    setCeilingHeaderVisible(true);
                } else if (position == 0) {
                    setCeilingHeaderVisible(false);
                }
            }
        });
        // The in-list header and the pinned header share shareClickListener, so the
        // shareable-count check applies to both.
        adapter.setListeners(shareClickListener, this::onCardClick);

        showProgressMessage(getString(R.string.loading));
        viewModel.loadState(keyId);
    }

    /**
     * Superclass hook: shows progress and reloads the shared keys with no action type.
     */
    @Override
    void retryConfigUpdate() {
        showProgressMessage(getString(R.string.loading));
        viewModel.requestAction(cardInfo, "ALL", null);
    }

    /**
     * Reloads the shared keys with no action type and, unlike retryConfigUpdate, shows no progress
     * message.
     */
    public void onUpdateNotified(Intent intent) {
        viewModel.requestAction(cardInfo, "ALL", null);
    }

    @Override
    public void onDestroyView() {
        // Runs before the superclass teardown: releases any open dialog and removes the receiver
        // from both registrations made in onPostCreate.
        if (accessControlDialog != null) {
            accessControlDialog.release();
            accessControlDialog = null;
        }
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(cardUpdateReceiver);
        mActivity.unregisterReceiver(cardUpdateReceiver);
        super.onDestroyView();
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // The pinned header sits outside the adapter, so its margin is set directly when it
        // exists. notifyDataSetChanged then rebinds every row in the list.
        if (ceilingHeaderView != null) {
            View itemView = ceilingHeaderView.findViewById(R.id.item);
            ViewUtil.setMarginHorizontal(itemView, R.dimen.common_margin_horizontal);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * One titled section; its title may be empty, and it holds one SharingItem per card, in the
     * already-sorted order.
     */
    static class SharingSection implements CarKeySharingAdapter.SharedGroupInfo {
        private List<CarKeySharingAdapter.ShareeItemInfo> items = new ArrayList<>();
        private String title;

        SharingSection(Context context, String title, List<CarKeyCardInfo> cardInfos) {
            for (CarKeyCardInfo card : cardInfos) {
                items.add(new SharingItem(context, card));
            }
            this.title = title;
        }

        @Override
        public String getTitle2() {
            return title;
        }

        @Override
        public List<CarKeySharingAdapter.ShareeItemInfo> getItems() {
            return items;
        }
    }

    /**
     * The adapter's view of one shared key. Its texts are derived from the status code and the
     * remainingTime set in updateSharingGroups.
     */
    static class SharingItem implements CarKeySharingAdapter.ShareeItemInfo {

        private CarKeyCardInfo cardInfo;
        private Context context;

        SharingItem(Context context, CarKeyCardInfo cardInfo) {
            this.context = context;
            this.cardInfo = cardInfo;
        }

        @Override
        public String getTitle() {
            return cardInfo.getFriendlyName();
        }

        @Override
        public String getSubtitle() {
            // A key without a privilege gets an empty subtitle.
            return cardInfo.getPrivilege() == null ? "" : cardInfo.getPrivilege().getDescription();
        }

        @Override
        public boolean isDisabled() {
            // Only keys filed as expired carry -1, so exactly those rows are disabled.
            return cardInfo.getRemainingTime() < 0;
        }

        /**
         * Branches first on digital or other keys, then on physical or virtual. The checks are
         * ordered and the first match wins; for example, a digital virtual key with status 14
         * shows "" whatever its remaining time.
         */
        @Override
        public String getDeviceId() {
            if (cardInfo.isDigitalCarKeyCard()) {
                if (!cardInfo.isVirtualCard()) {
                    // physical card
                    if (cardInfo.getStatus() == 2) {
                        return context.getString(R.string.car_key_sharing_going);
                    }
                    if (cardInfo.getStatus() == 3) {
                        return context.getString(R.string.car_key_sharing_fail);
                    }
                    if (cardInfo.getStatus() == 4) {
                        return context.getString(R.string.car_key_sharing_out_date);
                    }
                    return context.getString(R.string.car_key_sharing_pending);
                }
                if (cardInfo.getStatus() == 14) {
                    return "";
                }
                if (cardInfo.getStatus() == 6 || cardInfo.getStatus() == 7) {
                    return context.getString(R.string.car_key_sharing_suspend);
                }
                if (cardInfo.getStatus() == 15) {
                    return context.getString(R.string.car_key_sharing_deleting);
                }
                // The validity text can be switched off per card through UIConfig; when there is
                // no UIConfig, the text is shown.
                UIConfig uiConfig = cardInfo.getUIConfig();
                // if isShowValidityPeriod = false, DO NOT SHOW
                if (uiConfig != null && (!uiConfig.isShowValidityPeriod())) {
                    return "";
                }
                long remainingTime = cardInfo.getRemainingTime();
                if (remainingTime < 0) {
                    // Marks the card with status 4, so later checks on this card treat it as
                    // expired.
                    cardInfo.setStatus(4);
                    return context.getString(R.string.car_key_sharing_out_date);
                } else {
                    String validFrom = cardInfo.getValidFrom();
                    String validTo = cardInfo.getValidTo();
                    long timePeriod = BalanceFormatter.parseTime(validTo, "yyyy-MM-dd HH:mm:ss") -
                            BalanceFormatter.parseTime(validFrom, "yyyy-MM-dd HH:mm:ss");
                    // remaining = validTo - now, so a value larger than the validFrom-to-validTo
                    // span means the key has not started yet: a 5-day span with 6 days remaining
                    // gives the not-effective text. More than getTimeDelimiter days remaining
                    // shows the deadline date; otherwise a countdown is shown.
                    if (remainingTime > timePeriod) {
                        return context.getString(R.string.car_key_sharing_before_effective_data);
                    } else if (remainingTime > cardInfo.getUIConfig().getTimeDelimiter() * (24 * 60 * 60 * 1000L)) {
                        return context.getString(R.string.car_key_sharing_date_deadline) +
                                BalanceFormatter.formatTime(BalanceFormatter.parseTime(cardInfo.getValidTo(), "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd");
                    } else {
                        // 90,000,000 ms is one day (86,400,000) plus 3,600,000 ms, giving the
                        // prefix, then "1" with the day text and "1" with the hour text. Under an
                        // hour, say 1,800,000 ms, both are 0 and only the minute text is appended.
                        int day = (int) (remainingTime / (24 * 60 * 60 * 1000L));
                        int hour = (int) ((remainingTime % (24 * 60 * 60 * 1000L)) / (60 * 60 * 1000L));
                        StringBuilder sb = new StringBuilder(context.getString(R.string.car_key_sharing_remaining));
                        if (day > 0) {
                            sb.append(day).append(context.getString(R.string.car_key_sharing_day));
                        }
                        if (hour > 0) {
                            sb.append(hour).append(context.getString(R.string.car_key_sharing_hour));
                        }
                        if (day == 0 && hour == 0) {
                            sb.append(context.getString(R.string.car_key_sharing_minute));
                        }
                        return sb.toString();
                    }
                }
            }
            // Non-digital physical keys map status to text with 7 checked first, and unlisted
            // codes fall back to pending.
            if (!cardInfo.isVirtualCard()) {
                // physical card
                if (cardInfo.getStatus() == 7) {
                    return context.getString(R.string.car_key_sharing_rejected);
                }
                if (cardInfo.getStatus() == 2) {
                    return context.getString(R.string.car_key_sharing_going);
                }
                if (cardInfo.getStatus() == 4) {
                    return context.getString(R.string.car_key_sharing_out_date);
                }
                if (cardInfo.getStatus() == 3) {
                    return context.getString(R.string.car_key_sharing_fail);
                }
                return context.getString(R.string.car_key_sharing_pending);
            }

            // virtual card
            if (cardInfo.getStatus() == 4 && cardInfo.getRemainingTime() >= 0) {
                return context.getString(R.string.car_key_sharing_suspend);
            }
            UIConfig uiConfig = cardInfo.getUIConfig();
            // if isShowValidityPeriod = false, DO NOT SHOW
            if (uiConfig != null && (!uiConfig.isShowValidityPeriod())) {
                return "";
            }
            long remainingTime = cardInfo.getRemainingTime();
            if (remainingTime < 0) {
                cardInfo.setStatus(4);
                return context.getString(R.string.car_key_sharing_out_date);
            } else {
                String validFrom = cardInfo.getValidFrom();
                String validTo = cardInfo.getValidTo();
                long timePeriod = BalanceFormatter.parseTime(validTo, "yyyy-MM-dd HH:mm:ss") -
                        BalanceFormatter.parseTime(validFrom, "yyyy-MM-dd HH:mm:ss");
                // The same not-effective, deadline-date and countdown rules as in the digital
                // branch.
                if (remainingTime > timePeriod) {
                    return context.getString(R.string.car_key_sharing_before_effective_data);
                } else if (remainingTime > cardInfo.getUIConfig().getTimeDelimiter() * (24 * 60 * 60 * 1000L)) {
                    return context.getString(R.string.car_key_sharing_date_deadline) +
                            BalanceFormatter.formatTime(BalanceFormatter.parseTime(cardInfo.getValidTo(), "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd");
                } else {
                    int day = (int) (remainingTime / (24 * 60 * 60 * 1000L));
                    int hour = (int) ((remainingTime % (24 * 60 * 60 * 1000L)) / (60 * 60 * 1000L));
                    StringBuilder sb = new StringBuilder(context.getString(R.string.car_key_sharing_remaining));
                    if (day > 0) {
                        sb.append(day).append(context.getString(R.string.car_key_sharing_day));
                    }
                    if (hour > 0) {
                        sb.append(hour).append(context.getString(R.string.car_key_sharing_hour));
                    }
                    if (day == 0 && hour == 0) {
                        sb.append(context.getString(R.string.car_key_sharing_minute));
                    }
                    return sb.toString();
                }
            }
        }

        @Override
        public boolean isPhoneDevice() {
            return cardInfo.isPhoneDeviceType();
        }

        @Override
        public SpannableString getStatusText(String statusText) {
            SpannableString statusSpan;
            // Only virtual keys with status 14 get the link color, and every other key gets the
            // content color. The span always covers the whole string.
            if (cardInfo.isVirtualCard()) {
                if (cardInfo.getStatus() == 14) {
                    statusSpan = SpanUtils.applyColorSpan(context, R.color.text_color_text_link, statusText, 0, statusText.length());
                } else {
                    statusSpan = SpanUtils.applyColorSpan(context, R.color.car_key_sharing_content, statusText, 0, statusText.length());
                }
            } else {
                statusSpan = SpanUtils.applyColorSpan(context, R.color.car_key_sharing_content, statusText, 0, statusText.length());
            }
            return statusSpan;
        }

        @Override
        public CarKeyCardInfo getCardInfo() {
            return cardInfo;
        }

    }
}
