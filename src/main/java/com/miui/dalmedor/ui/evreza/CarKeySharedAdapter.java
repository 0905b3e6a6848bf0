/*
 * Feeds a RecyclerView with one header row followed by one row per car key group, and shows
 * nothing when there are no groups. Position 0 is the header, bound from headInfo and the share
 * listener. Each later position maps to groups.get(position - 1) and is bound by GroupViewHolder,
 * which rebuilds one child view per item. Callers supply data through setClickListeners,
 * setHeadInfo and setGroups, implementing the nested interfaces.
 */
package com.miui.dalmedor.ui.evreza;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.ui.widget.CarKeySharedItemView;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class CarKeySharedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * setGroups copies the caller's elements into this list, so later changes to the passed list
     * do not reach the adapter.
     */
    private final ArrayList<CarKeyGroup> groups = new ArrayList<>();
    private CarKeyHeadInfo headInfo;
    private CarKeyItemClickListener itemClickListener;
    private DebouncedClickListener clickListener;

    @Override
    public int getItemCount() {
        // The header is counted only alongside groups: 3 groups give 4 rows and 0 groups give 0
        // rows, so a header is never shown on its own.
        return groups.size() > 0 ? groups.size() + 1 : 0;
    }

    /**
     * Position 0 is type 2, the header, and every other position is type 1. onCreateViewHolder
     * tests only for 2, so any other type builds a group row.
     */
    @Override
    public int getItemViewType(int position) {
        // add，list
        if (position != 0) return 1;
        return 2;
    }

    private static class GroupViewHolder extends RecyclerView.ViewHolder {
        private final TextView groupTitleView;
        private final LinearLayout groupLayout;
        private final LinearLayout itemContainer;
        private Context context;
        private Resources resources;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            context = itemView.getContext();
            resources = itemView.getResources();
            groupLayout = itemView.findViewById(R.id.ll_item_group);
            groupTitleView = itemView.findViewById(R.id.group_title);
            itemContainer = itemView.findViewById(R.id.ll_item_group_container);
        }

        public void bind(CarKeyGroup group, CarKeyItemClickListener itemClickListener) {

            // The background is reset on every bind because holders are reused across groups. The
            // large divider is used only when both DeviceUtils checks hold.
            if (DeviceUtils.isGestureNavigationMode() && DeviceUtils.isLargeScreen(context)) {
                groupLayout.setBackgroundResource(R.drawable.car_key_detail_item_divider_large);
            } else {
                groupLayout.setBackgroundResource(R.drawable.car_key_detail_item_divider);
            }

            // An empty or null title hides the title view.
            if (!TextUtils.isEmpty(group.getGroupTitle())) {
                ViewUtil.setMarginHorizontal(groupTitleView, R.dimen.common_margin_horizontal);

                groupTitleView.setText(group.getGroupTitle());
                groupTitleView.setVisibility(View.VISIBLE);
            } else {
                groupTitleView.setVisibility(View.GONE);
            }
            List<CarKeyItem> items = group.getItems();
            // The container is cleared and refilled only when CollectionUtils does not report the
            // list empty; otherwise the holder's existing children are left in place. Items are
            // added in list order.
            if (!CollectionUtils.isListEmpty(items)) {
                itemContainer.removeAllViews();
                for (CarKeyItem item : items) {
                    CarKeySharedItemView itemView = (CarKeySharedItemView) LayoutInflater.from(context).inflate(R.layout.shared_car_key_item_bg, null, false);
                    ColorStateList bgColor;
                    ColorStateList iconColor;
                    // Disabled items get the disabled background and icon colours, and every item
                    // shows the same wear-device icon.
                    if (item.isDisabled()) {
                        bgColor = resources.getColorStateList(R.color.car_key_sharing_sharee_device_type_bg_disable, null);
                        iconColor = resources.getColorStateList(R.color.car_key_sharing_sharee_device_type_ic_color_disable, null);
                    } else {
                        bgColor = resources.getColorStateList(R.color.car_key_sharing_sharee_device_type_bg_normal, null);
                        iconColor = resources.getColorStateList(R.color.car_key_sharing_sharee_device_type_ic_color_normal, null);
                    }
                    itemView.updateIcon(R.drawable.ic_device_wear, iconColor, bgColor);
                    itemView.setTitle(item.getTitle());
                    itemView.setSubtitle(item.getSubtitle());
                    itemView.setStatus(item.getStatus());
                    // Each lambda captures its own item, so a click reports that item's card info
                    // through the listener passed to bind.
                    itemView.setItemClickListener(v -> onItemClick(itemClickListener, item, v));
                    itemContainer.addView(itemView);
                }
            }
        }

        private static void onItemClick(CarKeyItemClickListener itemClickListener, CarKeyItem item, View v) {
            itemClickListener.onItemClick(v, item.getCardInfo());
        }
    }

    private static class HeadViewHolder extends RecyclerView.ViewHolder {
        private View itemLayout;
        private final TextView titleView;
        private final TextView subTitleView;
        private final TextView shareButton;

        public HeadViewHolder(@NonNull View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.item);
            titleView = itemView.findViewById(R.id.title);
            subTitleView = itemView.findViewById(R.id.sub_title);
            shareButton = itemView.findViewById(R.id.share_button);
        }

        /**
         * headInfo must be set before the header binds, because its getters are called directly.
         * The listener goes on the share button only.
         */
        public void bind(CarKeyHeadInfo headInfo, DebouncedClickListener clickListener) {
            ViewUtil.setMarginHorizontal(itemLayout, R.dimen.common_margin_horizontal);

            titleView.setText(headInfo.getTitle());
            subTitleView.setText(headInfo.getSubtitle());
            shareButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Skips the header row: position 1 reads groups.get(0). Position 0 would give index -1, which
     * is why only group holders call this.
     */
    private CarKeyGroup getGroup(int index) {
        int grp = index - 1;
        return groups.get(grp);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GroupViewHolder) {
            CarKeyGroup group = getGroup(position);
            ((GroupViewHolder) holder).bind(group, itemClickListener);
        } else if (holder instanceof HeadViewHolder) {
            ((HeadViewHolder) holder).bind(headInfo, clickListener);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 2) {
            View itemView = inflater.inflate(R.layout.shared_car_key_head_item, parent, false);
            return new HeadViewHolder(itemView);
        } else {
            // group
            View itemView = inflater.inflate(R.layout.shared_car_key_group_item, parent, false);
            return new GroupViewHolder(itemView);
        }
    }

    /**
     * Only stores the listeners, so rows bound earlier keep the listeners they were bound with.
     */
    public void setClickListeners(DebouncedClickListener listener, CarKeyItemClickListener carKeyItemClickListener) {
        clickListener = listener;
        itemClickListener = carKeyItemClickListener;

    }

    /**
     * Notifies only row 0. With no groups there is no row 0, so the new info shows once groups
     * arrive.
     */
    public void setHeadInfo(CarKeyHeadInfo headInfo) {
        this.headInfo = headInfo;
        notifyItemRangeChanged(0, 1);

    }

    @SuppressLint("NotifyDataSetChanged")
    public void setGroups(List<? extends CarKeyGroup> groups) {
        notifyItemRangeRemoved(1, this.groups.size());
        this.groups.clear();
        this.groups.addAll(groups);
        // The header row comes and goes with the groups (see getItemCount), so the whole list is
        // reported as changed; that supersedes the removal above.
        notifyDataSetChanged();
    }


    public interface CarKeyHeadInfo {
        String getTitle();

        String getSubtitle();
    }

    public interface CarKeyItem {
        String getTitle();

        String getSubtitle();

        String getStatus();

        CarKeyCardInfo getCardInfo();

        boolean isDisabled();
    }

    public interface CarKeyGroup {
        String getGroupTitle();

        List<CarKeyItem> getItems();
    }

    public interface CarKeyItemClickListener {
        void onItemClick(View view, CarKeyCardInfo info);

    }
}
