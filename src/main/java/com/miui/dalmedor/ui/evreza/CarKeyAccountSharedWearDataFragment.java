/*
 * Lists the keys the owner has shared to wearable devices for one car key card, and lets the owner
 * open a key's detail or start a new share. onPostCreate reads the card from the arguments, builds
 * a CardKeyViewModel whose issuer id depends on the card type, observes its results and registers
 * one receiver for two update broadcasts. onViewCreated sets up the list and makes the first
 * "OWNER_WEARABLE" request. Each result goes through handleSharedKeys, which does one of three
 * things: it fills sharedCards and rebuilds the grouped adapter data in updateSharedList, opens
 * the new-sharing page when the list is empty, or shows an error. Broadcasts, the detail page's
 * result and retries all request the same list again.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.ICommonKeyPrivilege;
import com.miui.dalmedor.entity.UIConfig;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.vm.CardKeyViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CarKeyAccountSharedWearDataFragment extends KeyConfigUpdateFragment {

    /**
     * The owner's card from the "card_info" argument; every request, the broadcast key check and
     * the list header use it.
     */
    private CarKeyCardInfo cardInfo;
    private View errorLayout;
    private Button retryButton;
    private TextView errorDescription;
    private RecyclerView recyclerView;
    private CardKeyViewModel viewModel;
    /**
     * Per-key broadcast action built in onPostCreate from the card's key id, so it only matches
     * updates addressed to this key.
     */
    private String updateAction;
    private LinearLayoutManager layoutManager;
    private CarKeySharedAdapter adapter;
    /**
     * Last non-empty list from the view model; only a non-empty result replaces it, while an empty
     * result switches to the sharing page and leaves it as it was.
     */
    private List<CarKeyCardInfo> sharedCards = new ArrayList<>();

    /**
     * Blocks a new share when the card reports no shareable keys left. The count arrives as a
     * string: "0" or "-1" shows the limit tip, "2" goes on to the sharing activity, and a value
     * that isn't an integer shows the wrong-server-response toast.
     */
    private DebouncedClickListener shareClickListener = new DebouncedClickListener() {
        @Override
        protected void onSafeClick(View v) {
            try {
                int shareableKeys = Integer.parseInt(cardInfo.getShareableKeys());
                if (shareableKeys <= 0) {
                    Toast.makeText(mAppContext, R.string.car_key_share_limited_tip, Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (NumberFormatException e) {
                Logger.e("parse shareableKeys", e);
                Toast.makeText(mAppContext, R.string.wrong_rsp_from_server, Toast.LENGTH_SHORT).show();
                return;
            }
            openSharing(true);
        }
    };

    /**
     * Sends the request again with the action type captured from the failed result, shows the
     * loading message and hides the error layout until the next result arrives; the clicked view
     * isn't used.
     */
    private void retryShare(String actionType, View ignore) {
        showProgressMessage(getString(R.string.loading));
        viewModel.requestAction(cardInfo, "OWNER_WEARABLE", actionType);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Handles each view-model result, hiding progress first in every case. On success data[0]
     * holds the shared-key list. A non-empty list replaces sharedCards and rebuilds the groups,
     * while an empty one means nothing has been shared yet, so the new-sharing page replaces this
     * one in the same activity.
     */
    private void handleSharedKeys(ServiceResult loadState) {
        hideProgress();
        if (loadState.isSuccess()) {
            errorLayout.setVisibility(View.GONE);
            List<CarKeyCardInfo> sharedKeys = (List<CarKeyCardInfo>) loadState.data[0];

            if (!CollectionUtils.isListEmpty(sharedKeys)) {
                sharedCards.clear();
                sharedCards.addAll(sharedKeys);
                updateSharedList();
            } else {
                openSharing(false);
            }
        } else {
            // For digital car key cards, codes 20004 and 23001 go to the update and retry dialogs
            // instead, and the error layout stays hidden.
            if (cardInfo.isDigitalCarKeyCard()) {
                int code = loadState.code;
                if (code == 20004) {
                    showUpdateDialog();
                    return;
                } else if (code == 23001) {
                    showRetryDialog();
                    return;
                }
            }
            errorLayout.setVisibility(View.VISIBLE);
            errorDescription.setText(ErrorCodes.getErrorText(mAppContext, loadState.code));
            // On failure data[0] may carry the action type of the failed request; with no data the
            // retry sends an empty action type.
            String actionType = loadState.data == null || loadState.data.length <= 0 ? "" : (String) loadState.data[0];
            retryButton.setOnClickListener(v -> retryShare(actionType, v));
        }
    }

    /**
     * Opens the detail activity with request code 1, passing the shared key as "card_info" and the
     * owner's card as "extra_data"; onActivityResult reloads the list when that activity returns
     * RESULT_OK.
     */
    private void openSharedKeyDetail(View view, CarKeyCardInfo carKeyCardInfo) {
        Bundle args = new Bundle();
        args.putParcelable("card_info", carKeyCardInfo);
        args.putParcelable("extra_data", cardInfo);
        args.putInt("extra_actionbar_title", R.string.car_key_shared_key_detail_action_bar_title_for_owner_wearable_device);
        startForResult(CarKeySharedKeyDetailActivity.createIntent(getContext(), args), 1);
    }

    /**
     * Replaces this fragment's content with the new-sharing fragment instead of starting an
     * activity; passes "w" as the sharee device type and the owner's card.
     */
    private void openNewSharingPage() {
        CarKeyNewSharingFragment fragment = new CarKeyNewSharingFragment();
        Bundle args = new Bundle();
        args.putParcelable("card_info", cardInfo);
        args.putString("shareeDeviceType", "w");
        args.putString("key_intent_from", "to_car_owner_wearable");
        fragment.setArguments(args);
        ViewUtils.replaceContentFragment(mActivity, fragment, false);
    }

    /**
     * true starts CarKeyNewSharingActivity on top of the list, which is the share button's path;
     * false swaps the content in place, which is the empty-result path. Both pass the same card
     * and extras.
     */
    private void openSharing(boolean shouldGoToSharingPage) {
        if (shouldGoToSharingPage) {
            Intent intent = CarKeyNewSharingActivity.createIntent(mAppContext);
            intent.putExtra("card_info", cardInfo);
            intent.putExtra("key_intent_from", "to_car_owner_wearable");
            intent.putExtra("shareeDeviceType", "w");
            startActivity(intent);
        } else {
            openNewSharingPage();
        }
    }

    /**
     * One receiver serves both registrations made in onPostCreate. Either action reloads the list
     * with the broadcast's "actionType", but only when its "keyId" equals this card's key id, so
     * broadcasts for other cards are ignored.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, updateAction) ||
                    TextUtils.equals(action, "com.miui.dalmedor.action.UPDATE_SHARED_INVITATION")) {
                String actionType = intent.getStringExtra("actionType");
                String dataKeyId = intent.getStringExtra("keyId");
                if (TextUtils.equals(dataKeyId, cardInfo.getKeyId())) {
                    viewModel.requestAction(cardInfo, "OWNER_WEARABLE", actionType);
                }
            }
        }
    };

    /**
     * Rebuilds the adapter's header and groups from sharedCards, splitting each shared key into
     * active or expired and giving it a remaining time in milliseconds that later drives sort
     * order and status text. Virtual keys compare validTo with the current time from the owner's
     * UI config, while other keys count as expired only at status 4 and get Long.MAX_VALUE when
     * active. With an empty list the header is set but the groups are left unchanged.
     */
    private void updateSharedList() {
        // With no card there is nothing to show, so the hosting activity is closed.
        if (cardInfo == null) {
            this.finishActivity();
            return;
        }
        this.adapter.setHeadInfo(new CarKeySharedAdapter.CarKeyHeadInfo() {

            @Override
            public String getTitle() {
                // The product name and the title string are joined with no separator.
                return cardInfo.getProduct().getProductName() + getString(R.string.car_key_share_car_key_title);
            }

            @Override
            public String getSubtitle() {
                return cardInfo.getCardName();
            }

        });

        if (!CollectionUtils.isListEmpty(sharedCards)) {
            List<CarKeyCardInfo> activeKeys = new ArrayList<>();
            List<CarKeyCardInfo> expiredKeys = new ArrayList<>();
            int size = sharedCards.size();
            for (int i = 0; i < size; i++) {
                CarKeyCardInfo carKeyCardInfo = sharedCards.get(i);
                // Each shared key takes the owner's UI config, so the "now" below and the later
                // status text read the same settings.
                carKeyCardInfo.setUIConfig(cardInfo.getUIConfig());
                if (carKeyCardInfo.isVirtualCard()) {
                    // Example: a validTo one day after the config's current time gives 86,400,000
                    // ms remaining and an active key, while one second past validTo gives -1 and
                    // an expired key. Equal times count as active with 0 remaining.
                    long validityTo = DateUtils.parseTime(carKeyCardInfo.getValidTo(), "yyyy-MM-dd HH:mm:ss");
                    long now = DateUtils.parseTime(carKeyCardInfo.getUIConfig().getCurrentTime(), "yyyy-MM-dd HH:mm:ss");
                    if (now <= validityTo) {
                        carKeyCardInfo.setRemainingTime(validityTo - now);
                        activeKeys.add(carKeyCardInfo);
                    } else {
                        carKeyCardInfo.setRemainingTime(-1L);
                        expiredKeys.add(carKeyCardInfo);
                    }
                } else {
                    // non-virtual keys count as expired only by their status
                    if (carKeyCardInfo.getStatus() == 4) {
                        carKeyCardInfo.setRemainingTime(-1L);
                        expiredKeys.add(carKeyCardInfo);
                    } else {
                        // Long.MAX_VALUE keeps active non-virtual keys ahead of every virtual key
                        // in the descending sort below.
                        carKeyCardInfo.setRemainingTime(Long.MAX_VALUE);
                        activeKeys.add(carKeyCardInfo);
                    }
                }
            }
            List<CarKeySharedAdapter.CarKeyGroup> groups = new ArrayList<>();
            if (!CollectionUtils.isListEmpty(activeKeys)) {
                // Sorted by remaining time with the longest first, so the keys closest to expiry
                // end up last.
                Collections.sort(activeKeys, (o1, o2) -> Long.compare(o2.getRemainingTime(), o1.getRemainingTime()));
                SharedKeyGroup group = new SharedKeyGroup(mAppContext, getResources().getString(R.string.shared_car_key_account_group_title), activeKeys);
                groups.add(group);
            }
            if (!CollectionUtils.isListEmpty(expiredKeys)) {
                Collections.sort(expiredKeys, (o1, o2) -> Long.compare(o2.getRemainingTime(), o1.getRemainingTime()));
                // Every expired key has -1, so the stable sort keeps their incoming order. This
                // group gets the title only when there is no active group above it, so the title
                // appears once.
                SharedKeyGroup group = new SharedKeyGroup(mAppContext, groups.size() > 0 ? "" : getResources().getString(R.string.shared_car_key_account_group_title), expiredKeys);
                groups.add(group);
            }
            adapter.setGroups(groups);
        }
    }

    /**
     * Adapter group built from a list of cards: each card is wrapped in a SharedKeyItem in the
     * given order, and the title may be empty.
     */
    static class SharedKeyGroup implements CarKeySharedAdapter.CarKeyGroup {

        private List<CarKeySharedAdapter.CarKeyItem> sharedKeys = new ArrayList<>();
        private String groupTitle;

        SharedKeyGroup(Context context, String title, List<CarKeyCardInfo> cards) {
            for (CarKeyCardInfo carKeyCardInfo : cards) {
                sharedKeys.add(new SharedKeyItem(context, carKeyCardInfo));
            }
            groupTitle = title;
        }

        @Override
        public List<CarKeySharedAdapter.CarKeyItem> getItems() {
            return sharedKeys;
        }

        @Override
        public String getGroupTitle() {
            return groupTitle;
        }
    }

    /**
     * Adapter row for one shared key; the status text reads the remaining time and UI config that
     * updateSharedList set on the card.
     */
    static class SharedKeyItem implements CarKeySharedAdapter.CarKeyItem {

        private Context context;
        private CarKeyCardInfo cardInfo;

        SharedKeyItem(Context context, CarKeyCardInfo cardInfo) {
            this.context = context;
            this.cardInfo = cardInfo;
        }

        @Override
        public String getTitle() {
            return cardInfo.getFriendlyName();
        }

        /**
         * Joins the device model and privilege description with " | " when both exist; otherwise
         * returns whichever one exists, or "" when neither does. Example: model "X" with no
         * privilege gives "X".
         */
        @Override
        public String getSubtitle() {
            String deviceInfo = cardInfo.getDeviceModel();
            ICommonKeyPrivilege privilege = cardInfo.getPrivilege();
            if (!TextUtils.isEmpty(deviceInfo) && privilege != null) {
                deviceInfo = cardInfo.getDeviceModel() + " | " + privilege.getDescription();
            } else if (TextUtils.isEmpty(deviceInfo)) {
                if (privilege != null) {
                    deviceInfo = privilege.getDescription();
                } else {
                    deviceInfo = "";
                }
            }
            return deviceInfo;
        }

        /**
         * Picks the status text by card family (digital or not), then by virtual or not, then by
         * status value and remaining time. For virtual keys, a remaining time above the whole
         * validFrom-to-validTo span means the current time is still before validFrom, so the
         * not-yet-effective text is shown.
         */
        @Override
        public String getStatus() {
            if (cardInfo.isDigitalCarKeyCard()) {
                if (cardInfo.isVirtualCard()) {
                    if (cardInfo.getStatus() == 6 || cardInfo.getStatus() == 7) {
                        return context.getString(R.string.car_key_sharing_suspend);
                    } else if (cardInfo.getStatus() == 15) {
                        return context.getString(R.string.car_key_sharing_deleting);
                    } else {
                        UIConfig uiConfig = cardInfo.getUIConfig();
                        // A config that hides the validity period suppresses all time-based text;
                        // a null config does not.
                        if (uiConfig != null && !uiConfig.isShowValidityPeriod()) {
                            return "";
                        }
                        long remainingTime = cardInfo.getRemainingTime();
                        if (remainingTime < 0) {
                            return context.getString(R.string.car_key_sharing_out_date);
                        } else {
                            long allValidityTime = DateUtils.parseTime(cardInfo.getValidTo(), "yyyy-MM-dd HH:mm:ss") -
                                    DateUtils.parseTime(cardInfo.getValidFrom(), "yyyy-MM-dd HH:mm:ss");
                            if (remainingTime > allValidityTime) {
                                return context.getString(R.string.car_key_sharing_before_effective_data);
                            } else if (!isDisabled()) {
                                // Keys with more than getTimeDelimiter() days left show the end
                                // date instead of a countdown; for example, a delimiter of 7
                                // switches at 604,800,000 ms.
                                if (remainingTime > cardInfo.getUIConfig().getTimeDelimiter() * 86400000L) {
                                    return context.getString(R.string.car_key_sharing_date_deadline) + DateUtils.formatTime(DateUtils.parseTime(cardInfo.getValidTo(), "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd");
                                }
                                // Countdown from milliseconds: 90,000,000 ms gives 1 day with
                                // 3,600,000 ms left over, which is 1 hour, so the text is the
                                // remaining text, then 1 with the day text, then 1 with the hour
                                // text. At 1,800,000 ms both parts are 0, so only the minute text
                                // is appended.
                                int remainingDay = (int) (remainingTime / 86400000L);
                                int remainingHourTime = (int) (remainingTime % 86400000L / 3600000L);
                                StringBuilder builder = new StringBuilder(context.getString(R.string.car_key_sharing_remaining));
                                if (remainingDay > 0) {
                                    builder.append(remainingDay);
                                    builder.append(context.getString(R.string.car_key_sharing_day));
                                }
                                if (remainingHourTime > 0) {
                                    builder.append(remainingHourTime);
                                    builder.append(context.getString(R.string.car_key_sharing_hour));
                                }
                                if (remainingDay == 0 && remainingHourTime == 0) {
                                    builder.append(context.getString(R.string.car_key_sharing_minute));
                                }
                                return builder.toString();
                            } else {
                                return "";
                            }
                        }
                    }
                } else {
                    // Non-virtual digital keys map status 2, 4 and 3 to their own texts; any other
                    // value shows pending.
                    if (cardInfo.getStatus() == 2) {
                        return context.getString(R.string.car_key_sharing_going);
                    } else if (cardInfo.getStatus() == 4) {
                        return context.getString(R.string.car_key_sharing_out_date);
                    } else if (cardInfo.getStatus() == 3) {
                        return context.getString(R.string.car_key_sharing_fail);
                    } else {
                        return context.getString(R.string.car_key_sharing_pending);
                    }
                }
            } else {
                if (cardInfo.isVirtualCard()) {
                    // Status 4 with time still left shows suspended rather than expired.
                    if (cardInfo.getStatus() == 4 && cardInfo.getRemainingTime() >= 0) {
                        return context.getString(R.string.car_key_sharing_suspend);
                    } else {
                        UIConfig uiConfig = cardInfo.getUIConfig();
                        if (uiConfig != null && !uiConfig.isShowValidityPeriod()) {
                            return "";
                        }
                        long remainingTime = cardInfo.getRemainingTime();
                        if (remainingTime < 0) {
                            // Writes status 4 back onto the card object held in sharedCards, so
                            // later reads of that card see status 4.
                            cardInfo.setStatus(4);
                            return context.getString(R.string.car_key_sharing_out_date);
                        } else {
                            long allValidityTime = DateUtils.parseTime(cardInfo.getValidTo(), "yyyy-MM-dd HH:mm:ss") -
                                    DateUtils.parseTime(cardInfo.getValidFrom(), "yyyy-MM-dd HH:mm:ss");
                            if (remainingTime > allValidityTime) {
                                return context.getString(R.string.car_key_sharing_before_effective_data);
                            } else {
                                // Non-digital virtual keys inside their validity period show no
                                // countdown.
                                return "";
                            }
                        }
                    }
                } else {
                    // Same mapping as the digital non-virtual branch, with status 7 added for the
                    // rejected text.
                    if (cardInfo.getStatus() == 7) {
                        return context.getString(R.string.car_key_sharing_rejected);
                    } else if (cardInfo.getStatus() == 2) {
                        return context.getString(R.string.car_key_sharing_going);
                    } else if (cardInfo.getStatus() == 4) {
                        return context.getString(R.string.car_key_sharing_out_date);
                    } else if (cardInfo.getStatus() == 3) {
                        return context.getString(R.string.car_key_sharing_fail);
                    } else {
                        return context.getString(R.string.car_key_sharing_pending);
                    }
                }
            }
        }

        /**
         * True for any negative remaining time, which includes every key that updateSharedList put
         * in the expired group with -1.
         */
        @Override
        public boolean isDisabled() {
            return cardInfo.getRemainingTime() < 0;
        }

        @Override
        public CarKeyCardInfo getCardInfo() {
            return cardInfo;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the detail page opened by openSharedKeyDetail; RESULT_OK from it
        // reloads the list with no action type.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            viewModel.requestAction(cardInfo, "OWNER_WEARABLE", null);
        }
    }

    /**
     * Reads the card before the view model is built, because the factory takes an issuer id: "CCC"
     * by default and "ICCOA_V2" for cards that aren't digital car key cards. onViewCreated uses
     * viewModel, so it relies on this method having run first.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Bundle args = getArguments();
        String issuerAppId = "CCC";
        if (args != null) {
            cardInfo = args.getParcelable("card_info");
            if (cardInfo != null && !cardInfo.isDigitalCarKeyCard()) {
                issuerAppId = "ICCOA_V2";
            }
        }

        viewModel = new ViewModelProvider(this,
                new CardKeyViewModel.Factory(mActivity.getApplication(), issuerAppId))
                .get(CardKeyViewModel.class);
        // The fragment itself is the observer's owner, so results keep arriving until the fragment
        // is destroyed, not only while its view exists.
        viewModel.getResultData().observe(this, loadState -> handleSharedKeys(loadState));

        updateAction = String.format("com.miui.dalmedor.action.UPDATE_SHARED_KEY_%s", cardInfo.getKeyId());
        IntentFilter filter = new IntentFilter(updateAction);
        // The per-key action is registered through the local broadcast manager, and the invitation
        // action on the activity as not exported; onDestroy removes both registrations.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(updateReceiver
                , filter);
        IntentFilter inviteFilter = new IntentFilter("com.miui.dalmedor.action.UPDATE_SHARED_INVITATION");
        ContextCompat.registerReceiver(mActivity, updateReceiver, inviteFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.car_key_sharing_list, container, false);
    }

    @Override
    void retryConfigUpdate() {
        showProgressMessage(getString(R.string.loading));
        viewModel.requestAction(cardInfo, "OWNER_WEARABLE", null);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(updateReceiver);
        mActivity.unregisterReceiver(updateReceiver);

        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setActionBarTitle(R.string.car_key_sharing_page_title_from_list_for_wear);
        errorLayout = view.findViewById(R.id.error_layout);
        errorDescription = errorLayout.findViewById(R.id.error_description);
        retryButton = errorLayout.findViewById(R.id.button_retry);

        adapter = new CarKeySharedAdapter();

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The share button goes through the debounced listener, and row clicks open that key's
        // detail page.
        adapter.setClickListeners(shareClickListener, (view1, carKeyItem) -> openSharedKeyDetail(view1, carKeyItem));
        showProgressMessage(getString(R.string.loading));
        // First load; its result reaches handleSharedKeys through the observer set up in
        // onPostCreate.
        viewModel.requestAction(cardInfo, "OWNER_WEARABLE", null);
    }

    /**
     * Margin changes affect every row, so the whole list is bound again.
     */
    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        adapter.notifyDataSetChanged();
    }
}
