/*
 * Shows the geofence locations stored for the current card and lets the user add or remove them,
 * up to four. update() reloads the card's fences from the GeoFencingClient singleton by AID and
 * hands the list to the RecyclerView adapter. It runs once the view is built, after a delete, and
 * after the map picker returns. Adding opens SwipingCardLocationMapPickPointActivity for a result,
 * and a returned fence is stored through the same client before the list is reloaded. Delete
 * clicks go from a row's holder through ListAdapter's callback back to the fragment, which removes
 * the fence at that list position.
 */
package com.miui.dalmedor.ui.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.dalmedor.geofence.Fence;
import com.miui.dalmedor.geofence.GeoFencingClient;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.UiUtils;

import java.util.List;

public class SwipingCardLocationListFragment extends BaseCardFragment {

    /**
     * Request code for the map picker; onActivityResult acts only on results carrying this code.
     */
    private static final int REQUEST_CODE_SEARCH = 1;
    /**
     * Fences as last loaded by update(); the add limit and delete-by-index both read it, and it is
     * replaced as a whole, never edited in place.
     */
    private List<Fence> mInfoList;
    private ListAdapter mAdapter;
    private View mAddButton;
    private String mIntentFrom = "dalmedor";
    private static final String SCREEN_NAME_CARD_LOCATIONS = "cardLocations";

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        // Reading the arguments here sets mIntentFrom before onActivityCreated records the screen
        // event with it.
        parseArguments();
    }

    private void parseArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Falls back to "dalmedor" when there are no arguments or the key is missing; the
            // channel goes into analytics and is passed on to the map picker.
            mIntentFrom = bundle.getString("extra_source_channel", "dalmedor");
        }
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.swiping_card_location_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_screenName", SCREEN_NAME_CARD_LOCATIONS).put("tsm_channel", mIntentFrom);
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);
        ActionBar actionBar = getActivity().getActionBar();
        // The action bar is styled and titled only when the host activity has one.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
            actionBar.setTitle(R.string.swiping_location_setting_title);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter must exist before update() at the end of this method, because update()
        // pushes the list into it.
        mAdapter = new ListAdapter(getContext(), mOnDeleteClickListener);
        recyclerView.setAdapter(mAdapter);

        TextView tvTitle = view.findViewById(R.id.title_tv);
        // The 4 fills the count placeholder in the title and matches the limit the add button
        // checks below.
        tvTitle.setText(getString(R.string.swiping_intelligent_fence_list_title, 4));

        mAddButton = view.findViewById(R.id.add_location_bt);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With four fences stored (size 4) the toast explains the limit and no picker
                // opens; at size 3 a fourth can still be added.
                if (mInfoList.size() >= 4) {
                    UiUtils.showToast(getContext(), getString(R.string.swiping_intelligent_fence_list_full_tips, 4));
                    return;
                }
                Intent intent = new Intent(getContext(), SwipingCardLocationMapPickPointActivity.class);
                // The picker receives the card inherited from BaseCardFragment plus the source
                // channel, and its result comes back under REQUEST_CODE_SEARCH.
                intent.putExtra("card_info", mCardInfo);
                Bundle bundle = new Bundle();
                bundle.putString("extra_source_channel", mIntentFrom);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_SEARCH);
                SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
                builder.put("tsm_clickId", "addLocation")
                        .put("tsm_screenName", SCREEN_NAME_CARD_LOCATIONS).put("tsm_channel", mIntentFrom);
                SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);

            }
        });
        // First load of the list, which sets mInfoList before the add button or any row can be
        // clicked.
        update();
    }

    /**
     * As a field initializer this runs at construction, so it is already set when onViewCreated
     * passes it to the adapter; the index is the position captured when the row was bound.
     */
    private ListAdapter.OnDeleteClickListener mOnDeleteClickListener = new ListAdapter.OnDeleteClickListener() {
        @Override
        public void onClicked(int index) {
            Fence info = mInfoList.get(index);
            GeoFencingClient.getInstance().removeFence(info);
            // Reloading calls notifyDataSetChanged, so every row is rebound with its new position;
            // deleting index 0 of three makes the former index 1 bind as 0.
            update();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the stored fences and the list unchanged.
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == REQUEST_CODE_SEARCH) {
            Fence fence = data.getParcelableExtra("fence_info");
            if (fence != null) {
                GeoFencingClient.getInstance().addFence(fence);
            }
            // The list is reloaded even when the picker returned no fence.
            update();
        }
    }

    private void update() {
        // Querying by the card's AID limits the list to this card's fences.
        mInfoList = GeoFencingClient.getInstance().getFencesByAid(mCardInfo.mAid);
        LogUtils.d(TAG + mInfoList);
        mAdapter.update(mInfoList);
    }

    private static class ListAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private ListAdapter.OnDeleteClickListener mOnDeleteClickListener;

        private List<Fence> mInfoList;
        private LayoutInflater mInflater;

        public ListAdapter(Context context, OnDeleteClickListener onDeleteClickListener) {
            mInflater = LayoutInflater.from(context);
            mOnDeleteClickListener = onDeleteClickListener;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.fence_item, parent, false);
            return new ItemViewHolder(view, mOnDeleteClickListener);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            // The position is passed along so the row's delete button can report it back.
            holder.update(mInfoList.get(position), position);
        }

        @Override
        public int getItemCount() {
            // No rows are shown while no list has been supplied yet.
            return mInfoList == null ? 0 : mInfoList.size();
        }

        public void update(List<Fence> list) {
            mInfoList = list;
            // A full refresh rather than per-item notifications, so every visible holder rebinds
            // and gets a fresh index.
            notifyDataSetChanged();
        }

        private interface OnDeleteClickListener {
            void onClicked(int index);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView mNameTextView;
        private TextView mAddressTextView;
        private View mDeleteButton;
        private ListAdapter.OnDeleteClickListener mOnDeleteClickListener;

        public ItemViewHolder(View itemView, ListAdapter.OnDeleteClickListener onDeleteClickListener) {
            super(itemView);
            mOnDeleteClickListener = onDeleteClickListener;
            mNameTextView = itemView.findViewById(R.id.tv_name);
            mAddressTextView = itemView.findViewById(R.id.tv_address);
            mDeleteButton = itemView.findViewById(R.id.bt_delete);
        }

        public void update(Fence info, int index) {
            mNameTextView.setText(info.getName());
            mAddressTextView.setText(info.getAddress());
            // A new listener is set on every bind so it holds this row's current index, replacing
            // the one left by an earlier bind of the recycled view.
            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no callback, the delete button does nothing.
                    if (mOnDeleteClickListener != null) {
                        mOnDeleteClickListener.onClicked(index);
                    }
                }
            });
        }
    }
}
