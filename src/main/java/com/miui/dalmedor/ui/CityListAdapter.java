/*
 * Feeds a RecyclerView a flat list of CityInfo rows. A row whose mGroupId is "hotCities" is drawn
 * as one grid of hot cities. Every other row is drawn as a city name, with a group header shown
 * only where the group differs from the row before. setCities swaps in both lists and redraws. The
 * grid gets its own HotCityListAdapter, which is refilled from hotCities on each bind and each
 * attach. Taps on a name go to clickListener, and taps in the grid go to the AdapterView listener
 * given to setOnCityClickListener.
 */
package com.miui.dalmedor.ui;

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

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CityInfo;
import com.miui.dalmedor.ui.widget.DataListAdapter;
import com.miui.dalmedor.ui.widget.HotCityListAdapter;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;

import java.util.List;

public class CityListAdapter extends DataListAdapter<CityInfo> {

    private Context context;
    private OnCityClickListener clickListener;
    /**
     * Assigned only in CityViewHolder's constructor for the hot-city type, so bindHotCities needs
     * a hot-city holder to have been built first.
     */
    private HotCityListAdapter hotCityAdapter;
    /**
     * May be null; it is handed as is to the grid adapter on every bind.
     */
    private List<CityInfo> hotCities;
    private AdapterView.OnItemClickListener itemClickListener;

    public interface OnCityClickListener {
        void onCityClick(int i, CityInfo cityInfo);
    }

    /**
     * Only the ordinals serve as RecyclerView view types: HOT_CITY is 0 and COMMON_CITY is 1.
     */
    public enum CityViewType {
        HOT_CITY,
        COMMON_CITY
    }

    public CityListAdapter(Context context) {
        super(null);
        this.context = context;
    }

    private void bindHotCities(CityViewHolder cityViewHolder) {
        cityViewHolder.hotCityGrid.setVisibility(View.VISIBLE);
        AdapterView.OnItemClickListener onItemClickListener = this.itemClickListener;
        if (onItemClickListener != null) {
            cityViewHolder.hotCityGrid.setOnItemClickListener(onItemClickListener);
        }
        this.hotCityAdapter.updateData(this.hotCities);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // When the holder's view type equals the hot-city ordinal, the grid is rebound with the
        // current hot cities.
        if (holder.getItemViewType() == CityViewType.HOT_CITY.ordinal()) {
            bindHotCities((CityViewHolder) holder);
        }
    }

    private class CityViewHolder extends RecyclerView.ViewHolder {
        private View divider;
        private TextView groupNameText;
        private GridView hotCityGrid;
        private LinearLayout nameLayout;
        private TextView nameText;

        public CityViewHolder(View view, int i) {
            super(view);
            if (i == CityViewType.HOT_CITY.ordinal()) {
                this.hotCityGrid = (GridView) view.findViewById(R.id.hot_city_list);
                CityListAdapter.this.hotCityAdapter = new HotCityListAdapter(CityListAdapter.this.context);
                this.hotCityGrid.setAdapter(CityListAdapter.this.hotCityAdapter);
            } else if (i == CityViewType.COMMON_CITY.ordinal()) {
                this.groupNameText = (TextView) view.findViewById(R.id.city_group_name);
                this.nameLayout = (LinearLayout) view.findViewById(R.id.city_name_layout);
                this.nameText = (TextView) view.findViewById(R.id.city_name_tv);
                this.divider = view.findViewById(R.id.divider);
            }
        }
    }

    public void setOnCityClickListener(OnCityClickListener onCityClickListener, AdapterView.OnItemClickListener onItemClickListener) {
        this.clickListener = onCityClickListener;
        this.itemClickListener = onItemClickListener;
    }

    /**
     * A null first list is ignored, and both the rows and hotCities stay unchanged. The second
     * list is stored even when it is null.
     */
    public void setCities(List<CityInfo> list, List<CityInfo> list2) {
        if (list != null) {
            this.items = list;
            this.hotCities = list2;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int i) {
        // Example: a row with mGroupId "hotCities" maps to 0, and a row in group "A" maps to 1.
        // That value picks the layout in onCreateViewHolder.
        return (TextUtils.equals("hotCities", this.items.get(i).mGroupId) ? CityViewType.HOT_CITY : CityViewType.COMMON_CITY).ordinal();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        super.onBindViewHolder(holder, i);
        final CityViewHolder cityViewHolder = (CityViewHolder) holder;
        final CityInfo cityInfo = this.items.get(i);
        // The hot-city row returns early, so it never gets the name click listener set below.
        if (TextUtils.equals(cityInfo.mGroupId, "hotCities")) {
            bindHotCities(cityViewHolder);
            return;
        } else if (i == 0) {
            cityViewHolder.groupNameText.setText(cityInfo.mGroupId);
            cityViewHolder.groupNameText.setVisibility(View.VISIBLE);
            cityViewHolder.nameLayout.setVisibility(View.VISIBLE);
            cityViewHolder.divider.setVisibility(View.VISIBLE);
            cityViewHolder.nameText.setText(cityInfo.mCityName);
        } else {
            // Example: for rows [hotCities, A/Anqing, A/Anyang, B/Beijing], header "A" shows at
            // position 1 because the group changes, is hidden at 2, and "B" shows at 3.
            CityInfo cityInfo2 = this.items.get(i - 1);
            if (TextUtils.equals(cityInfo.mGroupId, cityInfo2.mGroupId)) {
                cityViewHolder.groupNameText.setVisibility(View.GONE);
                cityViewHolder.nameText.setText(cityInfo.mCityName);
                cityViewHolder.divider.setVisibility(View.GONE);
            } else {
                cityViewHolder.groupNameText.setText(cityInfo.mGroupId);
                cityViewHolder.groupNameText.setVisibility(View.VISIBLE);
                cityViewHolder.nameText.setText(cityInfo.mCityName);
                cityViewHolder.nameLayout.setVisibility(View.VISIBLE);
                cityViewHolder.divider.setVisibility(View.VISIBLE);
            }
        }
        cityViewHolder.nameLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(View view) {
                // Reads the position when the tap happens. -1 means the holder no longer maps to a
                // row, and the tap is dropped. The position can differ from i if rows moved, but
                // cityInfo is still the one captured at bind time.
                int k = cityViewHolder.getAdapterPosition();
                if (k != -1) {
                    CityListAdapter.this.clickListener.onCityClick(k, cityInfo);
                }
            }
        });
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The holder constructor looks up only the views that the chosen layout contains.
        if (i == CityViewType.HOT_CITY.ordinal()) {
            return new CityViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hot_city_layout, viewGroup, false), i);
        } else if (i == CityViewType.COMMON_CITY.ordinal()) {
            return new CityViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.city_info, viewGroup, false), i);
        } else {
            return null;
        }
    }
}
