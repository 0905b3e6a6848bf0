/*
 * Shows the user's car keys as a stacked list and, when one is picked, animates into a detail
 * scene with an options panel under the chosen card. A view model set up in onPostCreate feeds the
 * screen through two live data streams: one carries the keys or a single error entry, and the
 * other says there are no keys, which opens the OEM list screen. Local broadcasts about a key
 * being issued, deleted or changing status trigger a local refresh. Results from the OEM list
 * screen either close the activity or refresh the keys. onViewCreated reads broadcastHelper, which
 * is only assigned in onPostCreate.
 */
package com.miui.dalmedor.ui.evreza;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import tracking.OneTrackHelper;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.carkey.IUICarKeyInfo;
import com.miui.dalmedor.entity.carkey.UIEmptyCarKeyInfo;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.widget.CardWithMoreItemsLayout;
import com.miui.dalmedor.ui.widget.LocationYTransition;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.CarKeyWearableViewModel;

import gartaza.GartazaHelper;

import animation.EaseInterpolator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.List;

import miuix.miuixbasewidget.widget.FloatingActionButton;

public class CarKeyListFragment extends BaseCardFragment {

    private ViewGroup contentContainer;
    private RecyclerView keyListView;

    private FloatingActionButton addCardButton;
    private View errorLayout;
    private TextView errorDescription;
    private View retryButton;

    private CarKeyWearableViewModel viewModel;

    private CarKeyCardDetailOptionView optionView;

    /**
     * Holds one detail option view per list position, so each position inflates its options layout
     * at most once and later selections reuse it.
     */
    private SparseArray<CarKeyCardDetailOptionView> optionViewCache = new SparseArray<>();

    private CarKeyListAdapter adapter;
    private IssuedCarCardListLayoutManager layoutManager;

    private List<IUICarKeyInfo> carKeyInfos;

    private int selectedPosition;

    private GartazaHelper broadcastHelper;

    /**
     * Registered in onViewCreated only when broadcastHelper does not report a juvenile user. Each
     * of the three actions reloads local keys without showing the progress message.
     */
    private BroadcastReceiver keyStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.miui.dalmedor.action.BLE_CAR_KEY_ISSUE")
                    || TextUtils.equals(action, "com.miui.dalmedor.action.BLE_CAR_KEY_DELETE")
                    || TextUtils.equals(action, "com.miui.dalmedor.action.NotifyKeyStatus")) {
                viewModel.refreshLocalCarKeys();
            }
        }
    };

    /**
     * Gives the live list child and its copy the same transition name, the position as a string,
     * so the scene change can pair them. When no holder exists at that layout position, sourceView
     * is wrapped in a new holder before it is copied.
     */
    private View createCardItemView(View sourceView, int position) {
        String transitionName = String.valueOf(position);
        ViewCompat.setTransitionName(sourceView, transitionName);
        CarKeyListAdapter.CarKeyListHolder holder = (CarKeyListAdapter.CarKeyListHolder) keyListView.findViewHolderForLayoutPosition(position);
        if (holder == null) {
            holder = new CarKeyListAdapter.CarKeyListHolder(sourceView);
        }
        View itemView = holder.copyHolder().itemView;
        ViewCompat.setTransitionName(itemView, transitionName);
        return itemView;
    }

    /**
     * Builds the detail scene from copies of the visible list children. A click anywhere on it
     * returns to the list only when there is more than one key, so a single key stays in detail
     * view.
     */
    private CardWithMoreItemsLayout createCardWithMoreItems(View selectedTransitionView, int selectedPosition) {
        CardWithMoreItemsLayout container = (CardWithMoreItemsLayout) LayoutInflater.from(mAppContext).inflate(R.layout.view_with_more_item_layout, null);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (carKeyInfos.size() > 1) {
                    resetCardList();
                }
            }
        });
        container.updateLayout(keyListView.getChildCount(), selectedPosition, keyListView.getHeight(), selectedTransitionView.getHeight(), R.dimen.issued_card_list_promotion_height);

        for (int index = 0; index < keyListView.getChildCount(); index++) {
            View itemView = keyListView.getChildAt(index);
            // Skips children scrolled entirely above the list's top edge.
            if (itemView.getBottom() < 0) {
                continue;
            }
            // Stops copying once the container reports it has no room for an item starting at this
            // top offset.
            if (container.isFull(itemView.getTop())) {
                break;
            }
            View itemTransitionView = createCardItemView(itemView, index);
            container.addView(itemTransitionView, index);

        }

        return container;
    }



    /**
     * The position is also used as a child index of the list. If no child exists there yet, for
     * example before layout, nothing happens, but selectedPosition has already been updated.
     */
    private void showCardDetail(IUICarKeyInfo carKeyInfo, int position) {
        selectedPosition = position;

        View selectedTransitionView = keyListView.getChildAt(position);
        if (selectedTransitionView == null) {
            return;
        }

        // Ends any running transition on the container, so the new scene never starts from a
        // half-animated state.
        TransitionManager.endTransitions(contentContainer);
        CardWithMoreItemsLayout container = createCardWithMoreItems(selectedTransitionView, position);

        // Cards move vertically and the options view fades, both over 300 ms.
        TransitionSet set = new TransitionSet()
                .addTransition(new LocationYTransition())
                .addTransition(new Fade()
                        .addTarget(R.id.options))
                .setDuration(300)
                .setInterpolator(new EaseInterpolator());
        TransitionManager.go(new Scene(contentContainer, container), set);

        // The options view is bound after the scene change, so it attaches to the selected view of
        // the container now on screen. The flag passed with it tells the container whether the
        // selection is the last key.
        optionView = getOptionView(position);
        optionView.bind(carKeyInfo, this, container.getSelectedView());
        container.setOptionsView(optionView, position == carKeyInfos.size() - 1);
    }

    private CarKeyCardDetailOptionView getOptionView(int position) {
        CarKeyCardDetailOptionView view = optionViewCache.get(position);
        if (view != null) {
            return view;
        }
        // Match-parent LinearLayout params are set here because the view is inflated without a
        // parent.
        view = (CarKeyCardDetailOptionView) LayoutInflater.from(getActivity()).inflate(R.layout.car_key_card_detail_option_view, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        optionViewCache.put(position, view);
        return view;
    }

    private void onRetryClicked(View view) {
        requestCarKeyList();
    }

    private void showFirstCardDetail(List<IUICarKeyInfo> carKeyInfos) {
        showCardDetail(carKeyInfos.get(0), 0);
    }

    private void showCardDetailAt(IUICarKeyInfo carKeyInfo, int position) {
        showCardDetail(carKeyInfo, position);
    }

    /**
     * Empty lists are ignored here, because the no-keys case arrives through the empty-state
     * stream. If the first entry is an error, the whole update is shown as an error, and the
     * carKeyInfos field keeps its previous value.
     */
    private void onCarKeyListChanged(List<IUICarKeyInfo> carKeyInfos) {
        hideProgress();

        if (carKeyInfos.isEmpty()) {
            return;
        }
        IUICarKeyInfo keyInfo = carKeyInfos.get(0);
        if (keyInfo.isError()) {
            if (optionView != null) {
                optionView.release();
            }
            addCardButton.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorDescription.setText(keyInfo.getErrorMsg());
            retryButton.setOnClickListener(v -> onRetryClicked(v));
        } else {
            this.carKeyInfos = carKeyInfos;
            errorLayout.setVisibility(View.GONE);
            addCardButton.setVisibility(View.VISIBLE);

            // The list scene is restored before new items are set, so a stale detail panel never
            // stays over new data.
            resetCardList();
            adapter.setItems(carKeyInfos);
            if (carKeyInfos.size() == 1) {
                // A single key opens its detail straight away. The call is posted so the list has
                // laid out the child that showCardDetail looks up.
                keyListView.post(() -> showFirstCardDetail(carKeyInfos));
            } else {
                // With several keys, the detail to preselect comes from the argument id or,
                // failing that, from mCardInfo. For example, if cards A, B and C exist and the
                // argument is "B", the detail for position 1 is posted.
                Bundle bundle = getArguments();
                if (bundle != null) {
                    String evreZaId = "";
                    if (bundle.containsKey("extra_digital_key_id")) {
                        evreZaId = bundle.getString("extra_digital_key_id");
                    } else if (mCardInfo != null) {
                        evreZaId = mCardInfo.getCardId();
                    }
                    if (!TextUtils.isEmpty(evreZaId)) {
                        // Removing the argument makes the argument-based preselection happen once.
                        // The mCardInfo fallback is still applied on each later update.
                        bundle.remove("extra_digital_key_id");
                        for (int i = 0; i < carKeyInfos.size(); i++) {
                            IUICarKeyInfo carKeyInfo = carKeyInfos.get(i);
                            CardInfo cardInfo = carKeyInfo.getExtra().getParcelable("card_info");
                            if (cardInfo != null && TextUtils.equals(cardInfo.getCardId(), evreZaId)) {
                                final int position = i;
                                keyListView.post(() -> showCardDetailAt(carKeyInfo, position));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Releases any open options, then opens the OEM list for result without a window animation.
     */
    private void onEmptyList(UIEmptyCarKeyInfo carKeyInfo) {
        if (optionView != null) {
            optionView.release();
        }
        hideProgress();
        addCardButton.setVisibility(View.GONE);
        openOemList(false);
    }

    private void onAddCardClicked(View button) {
        openOemList(true);

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "tsm_carKeyList");
        params.putParam("tsm_clickId", "addCard");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    private void layoutOptionView(CardWithMoreItemsLayout container) {
        View selectedItemView = container.findViewById(R.id.selected);
        container.updateLayout(keyListView.getChildCount(), selectedPosition, keyListView.getHeight(), selectedItemView.getHeight(), R.dimen.issued_card_list_promotion_height);
    }

    /**
     * Does nothing if the fragment is no longer active. When start is true, the screen opens
     * normally from the add button. When false, it opens with request code 2, whose results
     * onActivityResult handles.
     */
    private void openOemList(boolean start) {
        if (!isFragmentActive()) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(mActivity, CarKeyOEMListActivity.class);
        if (start) {
            startActivity(intent);
        } else {
            startForResult(intent, 2);
            mActivity.overridePendingTransition(0, 0);
        }
    }

    /**
     * The option view is only released and detached while it still has a parent. The list scene
     * then comes back with a 300 ms vertical transition, and all items are rebound.
     */
    private void resetCardList() {
        if (optionView != null && optionView.getParent() != null) {
            optionView.release();
            ((ViewGroup) optionView.getParent()).removeView(optionView);
            optionView = null;
        }
        TransitionManager.go(new Scene(contentContainer, keyListView), new TransitionSet()
                .addTransition(new LocationYTransition())
                .setDuration(300));
        adapter.notifyDataSetChanged();
    }

    private void requestCarKeyList() {
        showProgressMessage(getString(R.string.car_key_list_getting_data));
        viewModel.refreshCarKeys(false);
    }

    protected void onCardListCleared() {
        // NOTE: override to suppress this function
    }

    /**
     * Request 1 with RESULT_OK syncs with an empty list. For request 2, a result code of 10 closes
     * the activity and 11 reloads keys without the progress message.
     */
    @Override
    public void onActivityResult(int i, int i1, @Nullable Intent intent) {
        super.onActivityResult(i, i1, intent);

        if (i == 1) {
            if (i1 == Activity.RESULT_OK) {
                Logger.log("update car key list view");
                viewModel.syncCarKeys(Collections.emptyList());
            }
        } else if (i == 2) {
            if (i1 == 10) {
                finishActivity();
            } else if (i1 == 11) {
                viewModel.refreshCarKeys(false);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentContainer = view.findViewById(R.id.content_container);
        keyListView = view.findViewById(R.id.list_owner_key);

        layoutManager = new IssuedCarCardListLayoutManager(mAppContext);
        keyListView.setLayoutManager(layoutManager);

        adapter = new CarKeyListAdapter(mActivity);
        adapter.setItemClickListener((item, position) -> showCardDetail(item, position));
        keyListView.setAdapter(adapter);
        // Lets the pool keep any number of recycled views of view type 0.
        keyListView.getRecycledViewPool().setMaxRecycledViews(0, Integer.MAX_VALUE);

        errorLayout = view.findViewById(R.id.error_layout);
        errorDescription = errorLayout.findViewById(R.id.error_description);
        retryButton = errorLayout.findViewById(R.id.button_retry);

        addCardButton = view.findViewById(R.id.add_new_card);
        addCardButton.setOnClickListener(v -> onAddCardClicked(v));

        // Juvenile users get the not-supported dialog instead, and no key-status receiver is
        // registered.
        if (broadcastHelper.isJuvenile()) {
            broadcastHelper.showNotSupportDialog();
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.miui.dalmedor.action.BLE_CAR_KEY_ISSUE");
            filter.addAction("com.miui.dalmedor.action.BLE_CAR_KEY_DELETE");
            filter.addAction("com.miui.dalmedor.action.NotifyKeyStatus");
            LocalBroadcastManager.getInstance(mAppContext).registerReceiver(keyStatusReceiver, filter);
        }
    }

    @Override
    protected void onAccountVerified() {
        super.onAccountVerified();
        requestCarKeyList();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        viewModel = new ViewModelProvider(mActivity).get(CarKeyWearableViewModel.class);
        // Both streams are observed with the activity as lifecycle owner, not the fragment's view.
        viewModel.getCarKeyListLiveData().observe(mActivity, carKeyInfos -> onCarKeyListChanged(carKeyInfos));
        viewModel.getEmptyStateLiveData().observe(mActivity, carKeyInfo -> onEmptyList(carKeyInfo));

        broadcastHelper = new GartazaHelper(this);

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "tsm_carKeyList");
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.car_key_list, parent, false);
    }

    protected int getFabMarginBottom() {
        return getResources().getDimensionPixelSize(R.dimen.common_fab_margin_bottom);
    }

    protected View getFloatingButton() {
        return addCardButton;
    }

    protected ViewGroup getListContainer(View contentView) {
        return keyListView;
    }

    /**
     * Unlike requestCarKeyList, this passes true to refreshCarKeys.
     */
    public void refreshCardList() {
        showProgressMessage(getString(R.string.car_key_list_getting_data));
        viewModel.refreshCarKeys(true);
    }

    @Override
    public void onDestroy() {
        broadcastHelper.release();
        LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(keyStatusReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (optionView != null) {
            optionView.release();
        }
        // Cancels transitions still running on the container before the view hierarchy is torn
        // down.
        ViewUtils.removeRunningTransitions(contentContainer);
        super.onDestroyView();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();

        ViewUtils.setMarginHorizontal(addCardButton, R.dimen.common_fab_margin_end);
        if (optionView != null) {
            // The container is the option view's grandparent. Its layout is recomputed in a post,
            // after the margin change has been laid out.
            ViewParent parent = optionView.getParent().getParent();
            if (parent != null) {
                CardWithMoreItemsLayout container = (CardWithMoreItemsLayout) parent;
                container.post(() -> layoutOptionView(container));
            }
        }
    }

}
