/*
 * Lists the devices a car key is shared with. Row 0 is a cover-image header, row 1 a title bar
 * with a share button, and each later row one group with a title and a stack of sharee device
 * items. Header data and listeners are set apart from the groups, and the two header rows exist
 * only while there is at least one group. onCreateViewHolder picks the holder class from the row
 * type and onBindViewHolder dispatches on that class, giving group rows the card-click listener
 * and the title bar the share listener. bindCeilingHeader binds the same title-bar layout into a
 * view outside the list.
 */
package com.miui.dalmedor.ui.evreza;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.ui.widget.CarKeySharedItemView;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class CarKeySharingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read when rows 0 and 1 bind and by bindCeilingHeader; setHeaderInfo refreshes those two
     * rows.
     */
    private SharingHeaderInfo headerInfo;


    public interface SharingHeaderInfo {
        String getCoverUrl();
        String getTitle();
        String getSubtitle();
    }

    public interface SharedGroupInfo {
        String getTitle2();
        List<ShareeItemInfo> getItems();
    }

    public interface ShareeItemInfo {
        boolean isPhoneDevice();
        boolean isDisabled();
        String getSubtitle();
        String getTitle();
        String getDeviceId();
        SpannableString getStatusText(String deviceId);
        CarKeyCardInfo getCardInfo();
    }

    public interface OnSharedCardClickListener {
        void onCardClick(View view, CarKeyCardInfo cardInfo);
    }

    /**
     * Shows only the cover image, loaded from the header's URL with a default transport drawable
     * as placeholder.
     */
    private static class CarKeySharingHeaderHolder extends RecyclerView.ViewHolder {
        final private ImageView coverImage;

        public CarKeySharingHeaderHolder(@NonNull View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.card_cover);
        }

        public void bindHeader(SharingHeaderInfo headerInfo) {
            ViewUtils.setMarginHorizontal(itemView, R.dimen.item_card_margin_horizontal);
            ViewUtils.loadImage(headerInfo.getCoverUrl(), coverImage,
                    R.drawable.ic_transport_default);
        }
    }

    /**
     * Renders one group: an optional title and one inflated device view per sharee, added to a
     * container inside the row.
     */
    private static class CarKeySharingGroupHolder extends RecyclerView.ViewHolder {
        final private TextView groupTitle;
        final private LinearLayout itemContainer;
        private Context context;
        private Resources resources;

        public CarKeySharingGroupHolder(@NonNull View itemView) {
            super(itemView);
            context = itemView.getContext();
            resources = itemView.getResources();
            groupTitle = itemView.findViewById(R.id.group_title);
            itemContainer = itemView.findViewById(R.id.ll_item_group_container);
        }

        /**
         * Passes the sharee's card info, not the sharee itself, to the listener.
         */
        private static void dispatchCardClick(OnSharedCardClickListener listener, ShareeItemInfo item, View view) {
            listener.onCardClick(view, item.getCardInfo());
        }

        public void bindGroup(SharedGroupInfo group, OnSharedCardClickListener listener) {
            // An empty or null title hides the title view; the margin is applied only when the
            // title is shown.
            if (TextUtils.isEmpty(group.getTitle2())) {
                groupTitle.setVisibility(View.GONE);
            } else {
                groupTitle.setText(group.getTitle2());
                ViewUtils.setMarginHorizontal(groupTitle, R.dimen.common_margin_horizontal);
                groupTitle.setVisibility(View.VISIBLE);
            }

            List<ShareeItemInfo> itemList = group.getItems();
            // When the group has entries, old item views are removed and one view is inflated per
            // entry, so rebinding a recycled row does not duplicate items.
            if (!CollectionUtils.isListEmpty(itemList)) {
                itemContainer.removeAllViews();
                for (ShareeItemInfo item : itemList) {
                    CarKeySharedItemView itemView = (CarKeySharedItemView) LayoutInflater.from(context).
                            inflate(R.layout.shared_car_key_item_bg, null, false);
                    ColorStateList bgColorList;
                    // The disabled state selects both the background and the icon color lists. The
                    // device icon is the phone drawable for phone devices and the wear drawable
                    // for anything else.
                    if (item.isDisabled()) {
                        bgColorList = resources.getColorStateList(
                                R.color.car_key_sharing_sharee_device_type_bg_disable, null);
                    } else {
                        bgColorList = resources.getColorStateList(
                                R.color.car_key_sharing_sharee_device_type_bg_normal, null);
                    }
                    ColorStateList iconColorList;
                    if (item.isDisabled()) {
                        iconColorList = resources.getColorStateList(
                                R.color.car_key_sharing_sharee_device_type_ic_color_disable, null);
                    } else {
                        iconColorList = resources.getColorStateList(
                                R.color.car_key_sharing_sharee_device_type_ic_color_normal, null);
                    }
                    if (item.isPhoneDevice()) {
                        itemView.updateIcon(R.drawable.ic_device_phone, iconColorList, bgColorList);
                    } else {
                        itemView.updateIcon(R.drawable.ic_device_wear, iconColorList, bgColorList);
                    }
                    itemView.setTitle(item.getTitle());
                    itemView.setSubtitle(item.getSubtitle());
                    // The status text is built from the item's own device id.
                    itemView.setStatus(item.getStatusText(item.getDeviceId()));
                    itemView.setItemClickListener(it -> dispatchCardClick(listener, item, it));
                    itemContainer.addView(itemView);
                }
            }
        }
    }

    private static class CarKeySharingCeilingHolder extends RecyclerView.ViewHolder {
        /**
         * Declared in the holder, so it hides ViewHolder.itemView; it points to the child with id
         * item, and the margin in bindCeiling is applied to that child, not the row root.
         */
        private View itemView;
        final private TextView titleView;
        final private TextView subtitleView;
        final private TextView shareButton;

        public CarKeySharingCeilingHolder(@NonNull View itemView) {
            super(itemView);

            this.itemView = itemView.findViewById(R.id.item);
            titleView = itemView.findViewById(R.id.title);
            subtitleView = itemView.findViewById(R.id.sub_title);
            shareButton = itemView.findViewById(R.id.share_button);
        }

        /**
         * Binds the title, the subtitle and the share button's listener.
         */
        public void bindCeiling(SharingHeaderInfo headerInfo, DebouncedClickListener listener) {
            ViewUtils.setMarginHorizontal(itemView, R.dimen.common_margin_horizontal);
            titleView.setText(headerInfo.getTitle());
            subtitleView.setText(headerInfo.getSubtitle());
            shareButton.setOnClickListener(listener);
        }
    }

    /**
     * View type values; getItemViewType derives them from position alone.
     */
    private static final int TYPE_HEADER_VIEW = 2;
    private static final int TYPE_NORMAL_VIEW = 1;
    private static final int TYPE_CEILING_HEADER_VIEW = 3;

    private final ArrayList<SharedGroupInfo> groups = new ArrayList<>();

    private OnSharedCardClickListener cardClickListener;
    private DebouncedClickListener shareClickListener;

    // Positions 0 and 1 hold the header and the ceiling header.
    private SharedGroupInfo getGroup(int position) {
        // Subtracts the two header rows. With three groups there are five rows, and position 4
        // maps to groups index 2.
        return groups.get(position - 2);
    }

    public void setListeners(DebouncedClickListener shareClickListener,
                             OnSharedCardClickListener cardClickListener) {
        this.shareClickListener = shareClickListener;
        this.cardClickListener = cardClickListener;
    }

    public void setHeaderInfo(SharingHeaderInfo headerInfo) {
        this.headerInfo = headerInfo;
        // Only rows 0 and 1 use the header, so just that range is refreshed.
        notifyItemRangeChanged(0, 2);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setGroups(List<? extends SharedGroupInfo> groups) {
        // The two leading rows come and go with the groups (see getItemCount), so after adding,
        // the whole list is reported as changed; that supersedes the removal reported here.
        notifyItemRangeRemoved(2, this.groups.size());
        this.groups.clear();
        this.groups.addAll(groups);
        notifyDataSetChanged();
    }

    /**
     * Creates a throwaway holder around container so a view outside the list can reuse the
     * title-bar binding; container must contain the title bar's ids.
     */
    public void bindCeilingHeader(View container, DebouncedClickListener listener) {
        new CarKeySharingCeilingHolder(container).bindCeiling(headerInfo, listener);
    }

    @Override
    public int getItemCount() {
        // No groups means no rows at all, not even the header; otherwise the count is the groups
        // plus the two header rows.
        return groups.size() > 0 ? groups.size() + 2 : 0;
    }

    @Override
    public int getItemViewType(int viewPosition) {
        // Positions 0 and 1 are fixed header rows; every other position is a group.
        return switch (viewPosition) {
            case 0 -> TYPE_HEADER_VIEW;
            case 1 -> TYPE_CEILING_HEADER_VIEW;
            default -> TYPE_NORMAL_VIEW;
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches by holder class, which onCreateViewHolder chose from the view type.
        if (holder instanceof CarKeySharingGroupHolder groupHolder) {
            groupHolder.bindGroup(getGroup(position), cardClickListener);
        } else if (holder instanceof CarKeySharingHeaderHolder headerHolder) {
            headerHolder.bindHeader(headerInfo);
        } else if (holder instanceof CarKeySharingCeilingHolder ceilingHolder) {
            ceilingHolder.bindCeiling(headerInfo, shareClickListener);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        // Any type other than header or title bar gets a group holder.
        return switch (viewType) {
            case TYPE_HEADER_VIEW -> new CarKeySharingHeaderHolder(
                    inflater.inflate(R.layout.car_key_sharing_header, viewGroup, false));
            case TYPE_CEILING_HEADER_VIEW -> new CarKeySharingCeilingHolder(
                    inflater.inflate(R.layout.car_key_sharing_ceiling_header, viewGroup, false));
            default -> new CarKeySharingGroupHolder(
                    inflater.inflate(R.layout.shared_car_key_group_item, viewGroup, false));
        };
    }

}
