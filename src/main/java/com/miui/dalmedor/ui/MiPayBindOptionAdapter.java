/*
 * Feeds a RecyclerView with bind options, where each option's type picks the row layout: a banner,
 * an expired row with a delete button, an unverified row, or a plain single-line row for any other
 * type. setData sorts the list, stores it as the adapter's items and rebuilds the subset of type-0
 * options before refreshing. Row views come from the CardSettingsAdapter set through
 * setViewFactory. Every holder reports taps to the single OnOptionActionListener: option rows
 * through onOptionClick, and banner pages through onPositionClick by page index. setViewFactory,
 * setItemClickListener and, for banners, setOptionGroups must be called before rows are created,
 * bound or tapped.
 */
package com.miui.dalmedor.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.MiPayBindOptionInfo;
import com.miui.dalmedor.ui.widget.BannerPagerAdapter;
import com.miui.dalmedor.ui.widget.DataListAdapter;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.dalmedor.util.CardSettingsAdapter;
import com.miui.dalmedor.util.ViewUtils;

import tsm.request.BannerRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MiPayBindOptionAdapter<T extends MiPayBindOptionInfo> extends DataListAdapter<T> {
    private Context context;
    private OnOptionActionListener itemClickListener;
    /**
     * Holds the type-0 options from items; filterNormalOptions rebuilds it in place on each
     * setData.
     */
    private List<MiPayBindOptionInfo> normalOptions;
    /**
     * Holds the pages for the banner row; the banner holder reads this list, not its bound option.
     */
    private List<BannerRequest.BannerItem> optionGroups;
    private CardSettingsAdapter viewFactory;

    /**
     * Holder for type-1 rows: a paging banner whose indicator bar is styled once, in the
     * constructor.
     */
    private class BannerViewHolder extends BaseOptionViewHolder {
        IndicatorBannerView bannerView;

        public BannerViewHolder(@NonNull View view) {
            super(view);
            IndicatorBannerView indicatorBannerView = (IndicatorBannerView) view.findViewById(R.id.banner_view);
            this.bannerView = indicatorBannerView;
            indicatorBannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
            this.bannerView.scrollIndicator(R.dimen.banner_indicator_bar_item_dimen, 0);
        }

        @Override
        public void bind(MiPayBindOptionInfo option) {
            ViewUtils.setTopMargin(this.bannerView, R.dimen.bulletin_banner_margin_top);
            this.bannerView.setVisibility(View.VISIBLE);
            this.bannerView.setDataWithClickListener(new BannerPagerAdapter.OnBannerClickListener() {
                @Override
                public void onItemClick(int position) {
                    MiPayBindOptionAdapter.this.itemClickListener.onPositionClick(position);
                }
            }, MiPayBindOptionAdapter.this.optionGroups);
        }
    }

    /**
     * Common base, so onBindViewHolder and onViewAttachedToWindow can bind any row through one
     * cast; every holder made by onCreateViewHolder extends it.
     */
    public static abstract class BaseOptionViewHolder extends RecyclerView.ViewHolder {
        public abstract void bind(MiPayBindOptionInfo option);

        public BaseOptionViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Type-2 row. Tapping its delete button reports the option through the same onOptionClick as a
     * plain row tap, so the listener gets no other sign of which control was used.
     */
    private class ExpireDeleteViewHolder extends BaseOptionViewHolder {
        private Button deleteButton;
        View itemContainer;

        public ExpireDeleteViewHolder(@NonNull View view) {
            super(view);
            this.itemContainer = view.findViewById(R.id.item_container);
            this.deleteButton = (Button) view.findViewById(R.id.btn_expire_delete);
        }

        @Override
        public void bind(final MiPayBindOptionInfo option) {
            this.deleteButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void onSafeClick(View view) {
                    MiPayBindOptionAdapter.this.itemClickListener.onOptionClick(option);
                }
            });
            ViewUtils.setBottomMargin(this.itemContainer, R.dimen.item_group_space);
        }
    }

    /**
     * onOptionClick carries the tapped option; onPositionClick carries a banner page index, not an
     * adapter position.
     */
    public interface OnOptionActionListener {
        void onOptionClick(MiPayBindOptionInfo option);

        void onPositionClick(int position);
    }

    /**
     * Default row for any type other than 1, 2 or 3, titled from the option's name; a tap anywhere
     * on the row reports the option.
     */
    private class SingleLineViewHolder extends BaseOptionViewHolder {
        SingleLineItemView singleLineItem;

        public SingleLineViewHolder(@NonNull View view) {
            super(view);
            this.singleLineItem = (SingleLineItemView) view.findViewById(R.id.mi_pay_more_settings_tv_item);
        }

        @Override
        public void bind(final MiPayBindOptionInfo option) {
            this.singleLineItem.setTitle(option.getOptionInfo().mOptionName);
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MiPayBindOptionAdapter.this.itemClickListener.onOptionClick(option);
                }
            });
        }
    }

    /**
     * Type-3 row: the whole row is clickable, and it gets the same bottom gap as the expired row.
     */
    private class UnverifiedViewHolder extends BaseOptionViewHolder {
        View unverifiedItem;

        public UnverifiedViewHolder(@NonNull View view) {
            super(view);
            this.unverifiedItem = view.findViewById(R.id.not_verify_item_rl);
        }

        @Override
        public void bind(final MiPayBindOptionInfo option) {
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MiPayBindOptionAdapter.this.itemClickListener.onOptionClick(option);
                }
            });
            ViewUtils.setBottomMargin(this.unverifiedItem, R.dimen.item_group_space);
        }
    }

    public MiPayBindOptionAdapter(Context context) {
        super(null);
        this.context = context;
    }

    /**
     * Reuses one list and clears it each time, so repeated setData calls do not pile up
     * duplicates; for example, items with types [0, 1, 0, 3] leave two entries.
     */
    private void filterNormalOptions() {
        if (this.normalOptions == null) {
            this.normalOptions = new ArrayList<>();
        }
        this.normalOptions.clear();
        for (T t : this.items) {
            if (t.getType() == 0) {
                this.normalOptions.add(t);
            }
        }
    }

    /**
     * Forces a match-parent width; a view with no layout params gets new ones with a wrap-content
     * height.
     */
    private void setFullWidth(View itemView) {
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        itemView.setLayoutParams(layoutParams);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder viewHolder) {
        super.onViewAttachedToWindow(viewHolder);
        BaseOptionViewHolder baseOptionViewHolder = (BaseOptionViewHolder) viewHolder;
        // Banner rows are bound again each time they come on screen, so a list replaced through
        // setOptionGroups reaches a banner that was already bound.
        if (baseOptionViewHolder.getItemViewType() == 1) {
            baseOptionViewHolder.bind(null);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The option's type is the row kind onCreateViewHolder makes (1 banner, 2 expired, 3 unverified).
        return getItemType(position);
    }

    public void setOptionGroups(List<BannerRequest.BannerItem> groups) {
        this.optionGroups = groups;
    }

    public void setViewFactory(CardSettingsAdapter factory) {
        this.viewFactory = factory;
    }

    /**
     * A null list is ignored and the old items stay. The given list is sorted in place by its
     * elements' natural order and kept by reference, so the caller's list is both reordered and
     * shared with the adapter.
     */
    public void setData(List<T> data) {
        if (data != null) {
            Collections.sort(data);
            this.items = data;
            filterNormalOptions();
            notifyDataSetChanged();
        }
    }

    public void setItemClickListener(OnOptionActionListener clickAdapter) {
        this.itemClickListener = clickAdapter;
    }

    /**
     * Reads the type straight from the stored item, so the position must lie within items.
     */
    public int getItemType(int position) {
        return this.items.get(position).getType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        ((BaseOptionViewHolder) holder).bind(this.items.get(position));
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 1, 2 and 3 pick special rows; any other type, including 0, falls through to a
        // single-line row.
        if (viewType != 1) {
            if (viewType != 2) {
                if (viewType != 3) {
                    View singleLineView = this.viewFactory.createView();
                    setFullWidth(singleLineView);
                    return new SingleLineViewHolder(singleLineView);
                }
                View notVerifyView = this.viewFactory.getNotVerifyView();
                setFullWidth(notVerifyView);
                return new UnverifiedViewHolder(notVerifyView);
            }
            View expireView = this.viewFactory.getExpireView();
            setFullWidth(expireView);
            return new ExpireDeleteViewHolder(expireView);
        }
        // Unlike the other rows, the banner keeps the layout params the factory gave it, since
        // setFullWidth is not applied.
        return new BannerViewHolder(this.viewFactory.getBannerView());
    }
}
