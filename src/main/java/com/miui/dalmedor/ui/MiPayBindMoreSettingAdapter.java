/*
 * Shows a list of payment binding options in a RecyclerView and picks one of four row layouts for
 * each item from the type the item reports. updateData sorts and stores the items. getItemViewType
 * reads each item's type, onCreateViewHolder inflates the matching holder, and onBindViewHolder
 * hands the item to that holder's bindData. Clicks from every row type go to one shared
 * OnItemClickListener. The banner row takes its images from the separately set banner list, not
 * from its item.
 */
package com.miui.dalmedor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.MiPayBindOptionInfo;
import com.miui.dalmedor.ui.widget.ImagePagerAdapter;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;
import com.miui.dalmedor.ui.widget.ListRecyclerViewAdapter;
import com.miui.dalmedor.ui.widget.OnValidClickListener;

import java.util.Collections;
import java.util.List;

/**
 * Generic over the option type so callers can pass lists of a subtype, while every holder only
 * needs the base MiPayBindOptionInfo.
 */
public class MiPayBindMoreSettingAdapter<T extends MiPayBindOptionInfo> extends ListRecyclerViewAdapter<T> {
    public static final int TYPE_MORE_BANNER = 1;
    /**
     * Any type value not matched in onCreateViewHolder, this one included, falls to the default
     * branch and gets the plain setting row.
     */
    public static final int TYPE_MORE_SETTING = 0;
    public static final int TYPE_MORE_EXPIRE = 2;
    public static final int TYPE_MORE_NOT_VERIFIED = 3;

    private Context mContext;
    private OnItemClickListener mItemClickListener;
    /**
     * The banner holder reads this field each time it binds and the adapter keeps no copy, so a
     * later setBanners call takes effect on the next bind or attach.
     */
    private List<String> mBanners;

    public MiPayBindMoreSettingAdapter(Context context) {
        super(null);
        this.mContext = context;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The item itself decides the row layout; for example, an item whose getType returns 2
        // gets the expire row.
        return mList.get(position).getType();
    }

    public static abstract class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * Each implementation reads the item, except the banner holder, which ignores it and is
         * also called with null.
         */
        public abstract void bindData(MiPayBindOptionInfo optionInfo);
    }

    public void setBanners(List<String> banners) {
        mBanners = banners;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        // Every branch returns an ItemViewHolder subclass, which is what lets onBindViewHolder and
        // onViewAttachedToWindow cast without checking.
        switch (type) {
            case TYPE_MORE_BANNER:
                View banner = LayoutInflater.from(mContext).inflate(
                        R.layout.mi_pay_indicator_banner_layout, parent, false);
                return new BannerFloorViewHolder(banner);
            case TYPE_MORE_EXPIRE:
                View expire = LayoutInflater.from(mContext).inflate(
                        R.layout.mi_pay_settings_expire_item, parent, false);
                return new ExpireFloorViewHolder(expire);
            case TYPE_MORE_NOT_VERIFIED:
                View notVerify = LayoutInflater.from(mContext).inflate(
                        R.layout.mi_pay_settings_not_verify_item, parent, false);
                return new NotVerifyFloorViewHolder(notVerify);
            default:
                View setting = LayoutInflater.from(mContext).inflate(
                        R.layout.mi_pay_settings_list_item, parent, false);
                return new SettingFloorViewHolder(setting);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ItemViewHolder itemHolder = (MiPayBindMoreSettingAdapter.ItemViewHolder) holder;
        // the banner is rebound whenever it becomes visible again
        if (itemHolder.getItemViewType() == TYPE_MORE_BANNER) {
            itemHolder.bindData(null);
        }
    }

    public void updateData(List<T> list) {
        // A null list is ignored, and the previous items stay displayed.
        if (list != null) {
            // Sorts the caller's list in place, so the element order decides row positions; the
            // same list object is then kept rather than copied.
            Collections.sort(list);
            mList = list;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (MiPayBindMoreSettingAdapter.ItemViewHolder) holder;
        MiPayBindOptionInfo optionInfo = mList.get(position);
        // Banner rows also pass through here, but their holder ignores the item it is given.
        itemHolder.bindData(optionInfo);
    }

    public interface OnItemClickListener {
        void onItemClick(MiPayBindOptionInfo optionInfo);

        void onBannerItemClick(int which);
    }

    private class SettingFloorViewHolder extends ItemViewHolder {

        TextView mOptionName;
        View mCardGroupDivider;

        public SettingFloorViewHolder(@NonNull View itemView) {
            super(itemView);
            mOptionName = itemView.findViewById(R.id.mi_pay_more_settings_tv_item);
            mCardGroupDivider = itemView.findViewById(R.id.card_group_divider);
        }

        @Override
        public void bindData(MiPayBindOptionInfo optionInfo) {
            mOptionName.setText(optionInfo.getOptionInfo().mOptionName);
            // The listener is replaced on every bind, so a recycled row reports the item it
            // currently shows. mItemClickListener is read only at click time, so the listener may
            // be set after binding.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(optionInfo);
                }
            });
        }
    }

    private class BannerFloorViewHolder extends ItemViewHolder {
        IndicatorBannerView mBannerView;

        public BannerFloorViewHolder(@NonNull View itemView) {
            super(itemView);
            mBannerView = itemView.findViewById(R.id.banner_view);
            mBannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
            // The indicator styling is applied once per holder here rather than on every bind.
            mBannerView.scrollIndicator(R.dimen.banner_indicator_bar_item_dimen, 0);
        }

        @Override
        public void bindData(MiPayBindOptionInfo bannerInfo) {
            mBannerView.setVisibility(View.VISIBLE);
            // A new click callback and the current mBanners are handed over on every bind; the
            // page index reaches onBannerItemClick unchanged.
            mBannerView.updateData(new ImagePagerAdapter.ImagePagerClickListener() {
                @Override
                public void onPagerItemClick(int which) {
                    mItemClickListener.onBannerItemClick(which);
                }
            }, mBanners);
        }
    }

    private class ExpireFloorViewHolder extends ItemViewHolder {
        private Button mBtnDelete;

        public ExpireFloorViewHolder(@NonNull View itemView) {
            super(itemView);
            mBtnDelete = itemView.findViewById(R.id.btn_expire_delete);
        }

        @Override
        public void bindData(MiPayBindOptionInfo optionInfo) {
            // Only the delete button reacts in this row, not the row as a whole.
            mBtnDelete.setOnClickListener(new OnValidClickListener() {
                @Override
                protected void onValidClick(View v) {
                    mItemClickListener.onItemClick(optionInfo);
                }
            });
        }
    }

    private class NotVerifyFloorViewHolder extends ItemViewHolder {

        public NotVerifyFloorViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bindData(MiPayBindOptionInfo optionInfo) {
            // This row has no child views to fill, so the whole row is the click target and
            // reports the bound item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(optionInfo);
                }
            });
        }
    }
}
