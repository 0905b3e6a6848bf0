/*
 * Shows a flat list of CityInfo rows in a RecyclerView. A row whose group id is "hotCities" is
 * drawn as a grid of hot cities, and every other row is drawn as a city name with an optional
 * group header. A header appears only when a row's group id differs from the row before it, so
 * rows of one group must sit next to each other. All hot-city holders share one
 * HotCityListAdapter, which is refreshed with the latest hot list both on bind and on attach. Taps
 * on common rows go to OnItemClickListener, and taps in the grid go to the AdapterView listener
 * given to setOnItemClickListener.
 */
package com.miui.tsmclient.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CityInfo;
import com.miui.dalmedor.ui.widget.HotCityListAdapter;
import com.miui.dalmedor.ui.widget.ListRecyclerViewAdapter;
import com.miui.dalmedor.ui.widget.OnValidClickListener;

import java.util.List;

public class ChooseRecommendationCityAdapter extends ListRecyclerViewAdapter<CityInfo> {

    private Context mContext;
    /**
     * Feeds the grid row and is replaced together with mList in updateData.
     */
    private List<CityInfo> mHotCityList;
    /**
     * Assigned in the ItemViewHolder constructor, so it exists only after the first hot-city
     * holder is built, and the latest holder's adapter wins.
     */
    private HotCityListAdapter mHotCityListAdapter;
    private OnItemClickListener mItemClickListener;

    /**
     * The ordinals serve as RecyclerView view types: HOT_CITY is 0 and COMMON_CITY is 1.
     */
    public enum ITEM_VIEW_TYPE {
        HOT_CITY,
        COMMON_CITY
    }


    public ChooseRecommendationCityAdapter(Context context) {
        // Passes null as the initial list; rows come from updateData.
        super(null);
        mContext = context;
    }


    @Override
    public int getItemViewType(int position) {
        ITEM_VIEW_TYPE itemViewType;

        // The "hotCities" group id marks the row that the fragment places first to hold the grid.
        if (TextUtils.equals("hotCities", mList.get(position).mGroupId)) {
            itemViewType = ITEM_VIEW_TYPE.HOT_CITY;
        } else {
            itemViewType = ITEM_VIEW_TYPE.COMMON_CITY;
        }
        return itemViewType.ordinal();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Refreshes the grid whenever the row reattaches, so a view reused without a new bind
        // still shows the current mHotCityList.
        if (holder.getItemViewType() == ITEM_VIEW_TYPE.HOT_CITY.ordinal()) {
            updateHotCity((ItemViewHolder) holder);
        }
    }


    @Override
    public @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ITEM_VIEW_TYPE.HOT_CITY.ordinal()) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.hot_city_layout, parent, false), viewType);
        } else if (viewType == ITEM_VIEW_TYPE.COMMON_CITY.ordinal()) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.city_info, parent, false), viewType);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        final CityInfo cityInfo = mList.get(position);

        // The grid row has no name or header views, so this returns before touching them and sets
        // no row click listener.
        if (TextUtils.equals(cityInfo.mGroupId, "hotCities")) {
            updateHotCity(itemViewHolder);
            return;
        }

        // The header is shown only at a group boundary. For group ids A, A, B, position 0 shows
        // "A", position 1 hides its header because it matches position 0, and position 2 shows
        // "B".
        if (position != 0) {
            CityInfo cityInfoPrecious = mList.get(position - 1);
            if (TextUtils.equals(cityInfo.mGroupId, cityInfoPrecious.mGroupId)) {
                itemViewHolder.mCityGroupName.setVisibility(View.GONE);
                itemViewHolder.mCityName.setText(cityInfo.mCityName);
                itemViewHolder.mCityGroupDivider.setVisibility(View.GONE);
            } else {
                itemViewHolder.mCityGroupName.setText(cityInfo.mGroupId);
                itemViewHolder.mCityGroupName.setVisibility(View.VISIBLE);
                itemViewHolder.mCityName.setText(cityInfo.mCityName);
                itemViewHolder.mCityNameLayout.setVisibility(View.VISIBLE);
                itemViewHolder.mCityGroupDivider.setVisibility(View.VISIBLE);
            }
        } else {
            itemViewHolder.mCityGroupName.setText(cityInfo.mGroupId);
            itemViewHolder.mCityGroupName.setVisibility(View.VISIBLE);
            itemViewHolder.mCityNameLayout.setVisibility(View.VISIBLE);
            itemViewHolder.mCityGroupDivider.setVisibility(View.VISIBLE);
            itemViewHolder.mCityName.setText(cityInfo.mCityName);
        }

        // A new listener is set on each bind. It captures this bind's cityInfo but reads the live
        // position at tap time, and -1 (no position, for example after removal) drops the tap.
        itemViewHolder.mCityNameLayout.setOnClickListener(new OnValidClickListener() {
            @Override
            protected void onValidClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos != -1) {
                    mItemClickListener.onItemClick(pos, cityInfo);
                }
            }
        });
    }

    /**
     * A null city list is ignored and the current rows stay. Otherwise both lists are swapped and
     * every row is redrawn.
     */
    public void updateData(List<CityInfo> cityLists, List<CityInfo> hotCityList) {
        if (cityLists != null) {
            mList = cityLists;
            mHotCityList = hotCityList;
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener, AdapterView.OnItemClickListener hotCityItemClickListener) {
        mItemClickListener = itemClickListener;
        mHotCityItemClickListener = hotCityItemClickListener;
    }

    /**
     * Only called for hot-city holders, which guarantees the shared grid adapter has already been
     * created.
     */
    private void updateHotCity(final ItemViewHolder itemViewHolder) {
        itemViewHolder.mCityGridView.setVisibility(View.VISIBLE);
        // A null grid listener leaves any listener the grid already has in place.
        if (mHotCityItemClickListener != null) {
            itemViewHolder.mCityGridView.setOnItemClickListener(mHotCityItemClickListener);
        }
        mHotCityListAdapter.updateData(mHotCityList);

    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView mCityGroupName;
        private LinearLayout mCityNameLayout;
        private TextView mCityName;
        private View mCityGroupDivider;
        private GridView mCityGridView;

        public ItemViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            if (viewType == ITEM_VIEW_TYPE.HOT_CITY.ordinal()) {
                // Only the views of one type are looked up, so the other type's fields stay null
                // in this holder.
                mCityGridView = itemView.findViewById(R.id.hot_city_list);
                mHotCityListAdapter = new HotCityListAdapter(mContext);
                mCityGridView.setAdapter(mHotCityListAdapter);
            } else if (viewType == ITEM_VIEW_TYPE.COMMON_CITY.ordinal()) {
                mCityGroupName = itemView.findViewById(R.id.city_group_name);
                mCityNameLayout = itemView.findViewById(R.id.city_name_layout);
                mCityName = itemView.findViewById(R.id.city_name_tv);
                mCityGroupDivider = itemView.findViewById(R.id.divider);
            }
        }

    }

    public interface OnItemClickListener {
        void onItemClick(int pos, CityInfo cityInfo);
    }

    private AdapterView.OnItemClickListener mHotCityItemClickListener;
}
