/*
 * Lists the geofences tied to the current card and lets the user add, edit or delete them, up to
 * four. refreshFences reloads the card's fences from the GeoFencingClient singleton into mInfoList
 * and the FenceAdapter. Row taps go through FenceViewHolder to popupListener, which shows an
 * edit/delete menu. Adding and editing both start the map picker with request code 1, and
 * handleActivityResult saves the returned fence and refreshes. mInfoList is shared by the click
 * handlers, so any position they receive is valid only until the next refresh.
 */
package com.miui.dalmedor.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.geofence.Fence;
import com.miui.dalmedor.geofence.GeoFencingClient;
import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.widget.DataListAdapter;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.worker.BaseGeoEventWorker;
import decoration.DividerDecoration;
import tracking.OneTrackHelper;
import tracking.OneTrackHelper.EventParams;

import java.util.List;

public class SwipingLocationListFragment extends BaseCardFragment {
    /**
     * Wraps the add button; refreshFences adjusts its top margin.
     */
    private View addButtonContainer;
    private RecyclerView recyclerView;

    private View addButton;
    private miuix.appcompat.widget.PopupMenu popupMenu;
    /**
     * Snapshot from the last refreshFences call; adapter positions index into it.
     */
    private List<Fence> mInfoList;

    private FenceAdapter fenceAdapter;
    private DividerDecoration itemDecoration;

    /**
     * Channel sent with tracking events and passed to the picker; readArguments overwrites it from
     * the arguments when there are any.
     */
    private String sourceChannel = "dalmedor";

    /**
     * A null fence means a new one is being added. The picker gets the card, the channel and the
     * fence, and its result comes back to handleActivityResult under request code 1. The
     * addLocation click is tracked for edits as well as adds.
     */
    private void startMapPicker(Fence fence) {
        Intent intent = new Intent(getContext(), SwipingCardLocationMapPickPointActivity.class);
        intent.putExtra("card_info", mCardInfo);
        Bundle args = new Bundle();
        args.putString("extra_source_channel", sourceChannel);
        args.putParcelable("fence_info", fence);
        intent.putExtras(args);
        startForResult(intent, 1);

        EventParams param = new EventParams();
        param.putParam("tsm_clickId", "addLocation")
                .putParam("tsm_screenName", "cardLocations")
                .putParam("tsm_channel", sourceChannel);
        OneTrackHelper.track("tsm_pageClick", param);
    }

    private FenceAdapter.OnItemMenuClickListener popupListener = new FenceAdapter.OnItemMenuClickListener() {

        @Override
        public void onMenuClick(int position, View anchorView) {
            // A new PopupMenu is built on every tap and kept in the field so onDestroyView can
            // dismiss it.
            popupMenu = new miuix.appcompat.widget.PopupMenu(mActivity, anchorView);
            popupMenu.inflate(R.menu.swiping_location_popup_menu);
            // The position is captured when the menu opens, so edit and delete use the index the
            // row had at that moment.
            popupMenu.setOnMenuItemClickListener(item -> onMenuItemClick(position, item));
            popupMenu.show();
        }

        private boolean onMenuItemClick(int position, MenuItem item){
            int itemId = item.getItemId();
            if (itemId == R.id.pop_edit) {
                editFence(position);
            } else if (itemId == R.id.pop_delete) {
                removeFence(position);
            }
            // Reports the click as handled even for unknown item ids.
            return true;
        }
    };

    /**
     * position indexes mInfoList as of the last refresh. With no fences left, the card is cleared
     * and the stored enter location removed. Otherwise that happens only when isInTheFence holds
     * for the removed fence, and a type-3 geo event is then queued.
     */
    private void removeFence(int position) {
        Fence fence = mInfoList.get(position);
        GeoFencingClient client = GeoFencingClient.getInstance();
        client.removeFence(fence);
        if (client.hasNoFences()) {
            DaemonService.updateCardInfo(mAppContext, null, false);
            PreferenceUtils.remove(mAppContext,
                    "PREF_KEY_ENTER_LOCATION");
        } else if (GeoFencingClient.getInstance().isInTheFence(fence)) {
            DaemonService.updateCardInfo(mAppContext, null, false);
            PreferenceUtils.remove(mAppContext,
                    "PREF_KEY_ENTER_LOCATION");
            BaseGeoEventWorker.enqueueGeoEvent(mAppContext, null, 3,
                    null);
        }
        // Reloads the list so that later positions line up with the adapter again.
        refreshFences();
    }

    private void editFence(int position) {
        startMapPicker(mInfoList.get(position));
    }

    /**
     * Falls back to dalmedor when the arguments lack the key.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            sourceChannel =
                    args.getString("extra_source_channel",
                            "dalmedor");
        }
    }

    private void refreshFences() {
        // Replaces mInfoList with a fresh list for mCardInfo.mAid and gives that same list to the
        // adapter.
        mInfoList = GeoFencingClient.getInstance().getFencesByAid(mCardInfo.mAid);
        Logger.log(mTag + " update mInfoList:" + mInfoList);
        fenceAdapter.setFences(mInfoList);
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) addButtonContainer.getLayoutParams();
        // The container gets the divider spacing as its top margin only when there are no fences;
        // with one or more rows the margin is 0.
        layoutParams.topMargin =
                CollectionUtils.isListEmpty(mInfoList) ? itemDecoration.getSpacing() : 0;
        addButtonContainer.setLayoutParams(layoutParams);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Handles only map picker results, request code 1, that come back with RESULT_OK. A null
        // fence still triggers a refresh.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Fence fence = data.getParcelableExtra("fence_info");
            if (fence != null) {
                GeoFencingClient.getInstance().addOrUpdateFence(fence);
            }
            refreshFences();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        fenceAdapter = new FenceAdapter(mActivity, popupListener);
        recyclerView.setAdapter(fenceAdapter);
        itemDecoration = new DividerDecoration(mActivity);
        recyclerView.addItemDecoration(itemDecoration);

        TextView titleTv = view.findViewById(R.id.title_tv);
        // The limit of four shown in the title matches the check in the add button's click handler
        // below.
        titleTv.setText(getString(R.string.swiping_intelligent_fence_list_title,
                4));

        addButton = view.findViewById(R.id.add_location_bt);
        addButtonContainer = view.findViewById(R.id.add_location_bt_container);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // With four or more fences the toast shows instead of the picker, so a fifth fence
                // cannot be started from here.
                if (mInfoList.size() >= 4) {
                    ViewUtils.showToast(getContext(), getString(R.string.swiping_intelligent_fence_list_full_tips,
                            4));
                } else {
                    startMapPicker(null);
                }
            }
        });
        // Fills the list only after the adapter, the decoration and the container are set, because
        // refreshFences uses all three.
        refreshFences();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // sourceChannel keeps its default value until this call.
        readArguments();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        return inflater.inflate(R.layout.swiping_card_location_list_fragment, container,
                false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        EventParams param = new EventParams();
        param.putParam("tsm_screenName", "cardLocations")
                .putParam("tsm_channel", sourceChannel);
        // Logs the screen view with whatever channel is current at this point.
        OneTrackHelper.track("tsm_dalmeDorFragment", param);

        ActionBar ab = mActivity.getAppCompatActionBar();
        if (ab != null) {
            ab.setTitle(R.string.swiping_location_setting_title);
        }
    }

    @Override
    public void onDestroyView() {
        // Dismisses a menu that is still showing, since it is anchored to a row of the view being
        // destroyed.
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // Rebinds every row after the base class updates the margins.
        fenceAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps its own fence list and passes null to DataListAdapter's constructor; rows are bound
     * only from the list given to setFences.
     */
    private static class FenceAdapter extends DataListAdapter {

        private LayoutInflater inflater;
        private OnItemMenuClickListener listener;
        private List<Fence> fences;

        public FenceAdapter(Context context, OnItemMenuClickListener l) {
            super(null);
            inflater = LayoutInflater.from(context);
            this.listener = l;
        }

        @Override
        @NonNull
        public FenceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FenceViewHolder(inflater.inflate(R.layout.fence_item, parent, false), listener);
        }

        public void setFences(List<Fence> fences) {
            this.fences = fences;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list, as before the first setFences, counts as zero rows.
            return fences == null ? 0 : fences.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Fence fence = fences.get(position);
            FenceViewHolder vh = (FenceViewHolder) holder;
            vh.bindFence(fence, position);
        }

        /**
         * Implemented by popupListener; it receives the row position and the view to anchor the
         * menu to.
         */
        private interface OnItemMenuClickListener {
            void onMenuClick(int position, View anchorView);
        }
    }

    public static class FenceViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private TextView nameText;
        private TextView addressText;
        private View editButton;
        private FenceAdapter.OnItemMenuClickListener listener;

        public FenceViewHolder(View itemView, FenceAdapter.OnItemMenuClickListener l) {
            super(itemView);
            this.listener = l;
            container = itemView.findViewById(R.id.ll_container);
            nameText = itemView.findViewById(R.id.tv_name);
            addressText = itemView.findViewById(R.id.tv_address);
            editButton = itemView.findViewById(R.id.bt_edit);
        }

        /**
         * The whole row opens the menu, anchored at the edit button. The position is captured at
         * bind time and refreshed on each rebind, which setFences triggers through
         * notifyDataSetChanged.
         */
        public void bindFence(Fence fence, int position) {
            nameText.setText(fence.getName());
            addressText.setText(fence.getAlias());
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMenuClick(position, editButton);
                    }
                }
            });
        }
    }
}
