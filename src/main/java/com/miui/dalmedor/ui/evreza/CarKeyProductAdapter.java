/*
 * Fills a RecyclerView with car key products of mixed kinds. Each IUICarKeyProduct's getType value
 * is used directly as the view type: 3 is an OEM entry, -1 an error row with an optional retry, 4
 * a banner carousel decoded from JSON, 1 a shared key detail with cancel, add and more actions,
 * and 0 or 2 a group title. setProducts copies the new rows, sorts them by type, and diffs them
 * against the previous rows by id. Taps go to the OnProductClickListener given to
 * setViewHolderClickListener as product clicks, banner clicks, or actions with codes 1 cancel, 2
 * add and 3 more.
 */
package com.miui.dalmedor.ui.evreza;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.carkey.IUICarKeyProduct;
import com.miui.dalmedor.ui.widget.DataListAdapter;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import tsm.request.BannerRequest;

public class CarKeyProductAdapter extends DataListAdapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate rows and as the Glide context.
     */
    private Context context;

    /**
     * The rows shown now, kept sorted by type.
     */
    private final List<IUICarKeyProduct> products = new ArrayList<>();
    /**
     * A reused holder for the previous rows, refilled on each setProducts so the diff can compare
     * against them.
     */
    private final List<IUICarKeyProduct> oldProducts = new ArrayList<>();
    private OnProductClickListener listener;
    /**
     * Created the first time a banner row is bound.
     */
    private Gson gson;

    public void setViewHolderClickListener(OnProductClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only the names are used, as view tags. The view type integers come from getType, not from
     * these ordinals.
     */
    public enum ProductViewType {
        ERROR,
        OEM,
        BANNER,
        SHAREE_DETAIL,
        GROUP_TITLE,
    }

    public CarKeyProductAdapter(Context context) {
        super(null);
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        // Maps getType values to layouts. Any value other than 3, -1, 4, 1, 0 or 2 reaches the
        // final return null.
        switch (viewType) {
            case 3:
                view = LayoutInflater.from(context).inflate(R.layout.car_key_oem_list_item, parent, false);
                view.setTag(ProductViewType.OEM.name());
                return new OemViewHolder(view);

            case -1:
                view = LayoutInflater.from(context).inflate(R.layout.common_error_layout, parent, false);
                view.setTag(ProductViewType.ERROR.name());
                return new ErrorViewHolder(view);

            case 4:
                view = LayoutInflater.from(context).inflate(R.layout.car_key_banner_list, parent, false);
                view.setTag(ProductViewType.BANNER.name());
                return new BannerViewHolder(view);

            case 1:
                view = LayoutInflater.from(context).inflate(R.layout.car_key_oem_list_shared_detail_item, parent, false);
                view.setTag(ProductViewType.SHAREE_DETAIL.name());

                return new SharedDetailViewHolder(view);
            case 0:
            case 2:
                view = LayoutInflater.from(context).inflate(R.layout.car_key_oem_group_title, parent, false);
                view.setTag(ProductViewType.GROUP_TITLE.name());

                return new GroupTitleViewHolder(view);
        }

        return null;
    }

    private void onRetryClick(IUICarKeyProduct product, View view) {
        // The error row itself goes to the same product click callback as an OEM tap.
        listener.onProductClick(product);
    }

    public static class ErrorViewHolder extends RecyclerView.ViewHolder {
        public View retryButton;

        public ErrorViewHolder(@NonNull View itemView) {
            super(itemView);

            retryButton = itemView.findViewById(R.id.button_retry);
        }
    }

    private void onOemItemClick(IUICarKeyProduct product, View view) {
        listener.onProductClick(product);
    }

    public static class OemViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;
        public TextView nameText;
        public TextView descText;
        public ImageView icon;

        public OemViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.carkey_list_item_icon);
            nameText = itemView.findViewById(R.id.tv_oem_name);
            descText = itemView.findViewById(R.id.tv_oem_description);
            container = itemView.findViewById(R.id.layout);
        }
    }

    /**
     * Not static, so its click handler can reach the adapter's listener.
     */
    public class BannerViewHolder extends RecyclerView.ViewHolder {
        private List<BannerRequest.BannerItem> banners;
        private final IndicatorBannerView bannerView;

        public BannerViewHolder(@NonNull View itemView) {
            super(itemView);

            bannerView = itemView.findViewById(R.id.banner_view);
            bannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
            bannerView.scrollIndicator(R.dimen.banner_indicator_bar_item_dimen, 0);
        }

        static void updateBanner(BannerViewHolder viewHolder) {
            viewHolder.bindBanners();
        }

        static void applyBanners(BannerViewHolder banners, List<BannerRequest.BannerItem> bannersList) {
            banners.setBanners(bannersList);
        }

        private void bindBanners() {
            // Binds the click handler and whichever banner list setBanners last stored.
            bannerView.setDataWithClickListener(this::onBannerItemClick, banners);
        }

        private void onBannerItemClick(int position) {
            // The position indexes the same list given to the banner view. A null entry is
            // ignored.
            BannerRequest.BannerItem banner = banners.get(position);
            if (banner != null) {
                listener.onBannerClick(banner);
            }
        }

        private void setBanners(List<BannerRequest.BannerItem> banners) {
            this.banners = banners;
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof BannerViewHolder) {
            BannerViewHolder.updateBanner((BannerViewHolder) holder);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The product's type doubles as the view type, matching the cases in onCreateViewHolder.
        return products.get(position).getType();
    }

    // full-width types share one key, every other item gets its own position
    public int getFullSpanType(int position) {
        // Every type except OEM (3) counts as full width. For example, a banner at position 2
        // returns Integer.MIN_VALUE, while an OEM row at position 5 returns 5.
        switch (products.get(position).getType()) {
            case -1:
            case 4:
            case 1:
            case 0:
            case 2:
                return Integer.MIN_VALUE;
        }

        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Each cast below depends on onCreateViewHolder having made the holder that matches this
        // type.
        IUICarKeyProduct product = products.get(position);
        if (product.getType() == 3) {
            OemViewHolder oemViewHolder = (OemViewHolder) holder;
            oemViewHolder.nameText.setText(product.getTitle());
            oemViewHolder.descText.setText(product.getDescription());
            Glide.with(context).load(product.getLogo(context)).into(oemViewHolder.icon);

            // Listeners are set again on every bind so they capture this product, since holders
            // are recycled across positions.
            oemViewHolder.container.setOnClickListener((v) -> onOemItemClick(product, v));
        } else if (product.getType() == -1) {
            ErrorViewHolder errorViewHolder = (ErrorViewHolder) holder;
            holder.itemView.setVisibility(View.VISIBLE);
            // When the row is not clickable the retry button is hidden, so a listener left over
            // from a recycled holder cannot be tapped.
            errorViewHolder.retryButton.setVisibility(product.isClickable() ? View.VISIBLE : View.GONE);

            if (product.isClickable()) {
                errorViewHolder.retryButton.setOnClickListener((v) -> onRetryClick(product, v));
            }
        } else if (product.getType() == 4) {
            BannerViewHolder banner = (BannerViewHolder) holder;
            if (gson == null) {
                gson = new Gson();
            }
            List<BannerRequest.BannerItem> banners =
                    gson.fromJson(product.getExtra().getString("extra_data"), new TypeToken<List<BannerRequest.BannerItem>>(){}.getType());
            BannerViewHolder.applyBanners(banner, banners);
            BannerViewHolder.updateBanner(banner);
        } else if (product.getType() == 1) {
            SharedDetailViewHolder detailViewHolder = (SharedDetailViewHolder) holder;
            ((RequestBuilder<?>) Glide.with(context).load(product.getLogo(context)).placeholder(R.drawable.mifare_card_face1))
                    .into(SharedDetailViewHolder.getLogoImage(detailViewHolder));
            SharedDetailViewHolder.getNameText(detailViewHolder).setText(product.getTitle());
            SharedDetailViewHolder.getDescText(detailViewHolder).setText(product.getDescription());
            // The "more" view is shown only when the product reports isMore, and the next bind
            // resets it from that value.
            SharedDetailViewHolder.getMoreText(detailViewHolder).setVisibility(product.isMore() ? View.VISIBLE : View.GONE);
            SharedDetailViewHolder.getMoreText(detailViewHolder).setOnClickListener((v) -> onMoreClick(detailViewHolder, product, v));
            SharedDetailViewHolder.getCancelButton(detailViewHolder).setOnClickListener((v) -> onCancelClick(product, v));
            SharedDetailViewHolder.getAddButton(detailViewHolder).setOnClickListener((v) -> onAddClick(product, v));
        } else if (product.getType() == 0
                || product.getType() == 2) {
            GroupTitleViewHolder groupTitleViewHolder = (GroupTitleViewHolder) holder;
            GroupTitleViewHolder.getGroupTitleText(groupTitleViewHolder).setText(product.getTitle());
        }
    }

    private void onMoreClick(SharedDetailViewHolder holder, IUICarKeyProduct product, View v) {
        // The "more" view is hidden before action 3 is reported, so the same row cannot send that
        // action twice until it is bound again.
        SharedDetailViewHolder.getMoreText(holder).setVisibility(View.GONE);
        listener.onProductAction(product, 3);
    }

    private void onCancelClick(IUICarKeyProduct product, View v) {
        // Action code 1 means cancel, and onAddClick sends 2 for add.
        listener.onProductAction(product, 1);
    }

    private void onAddClick(IUICarKeyProduct product, View v) {
        listener.onProductAction(product, 2);
    }

    /**
     * The static getters let the adapter read the private views.
     */
    public static class SharedDetailViewHolder extends RecyclerView.ViewHolder {
        private final ImageView logoImage;
        private final TextView nameText;
        private final TextView descText;
        private final Button cancelButton;
        private final Button addButton;
        private final View moreText;

        public SharedDetailViewHolder(@NonNull View itemView) {
            super(itemView);

            logoImage = itemView.findViewById(R.id.background);
            nameText = itemView.findViewById(R.id.name_tv);
            descText = itemView.findViewById(R.id.desc_tv);
            cancelButton = itemView.findViewById(R.id.cancel_btn);
            addButton = itemView.findViewById(R.id.add_btn);
            moreText = itemView.findViewById(R.id.more_tv);
        }

        static Button getAddButton(SharedDetailViewHolder sharedDetailViewHolder) {
            return sharedDetailViewHolder.addButton;
        }

        static ImageView getLogoImage(SharedDetailViewHolder sharedDetailViewHolder) {
            return sharedDetailViewHolder.logoImage;
        }

        static Button getCancelButton(SharedDetailViewHolder sharedDetailViewHolder) {
            return sharedDetailViewHolder.cancelButton;
        }

        static TextView getDescText(SharedDetailViewHolder sharedDetailViewHolder) {
            return sharedDetailViewHolder.descText;
        }

        static View getMoreText(SharedDetailViewHolder sharedDetailViewHolder) {
            return sharedDetailViewHolder.moreText;
        }

        static TextView getNameText(SharedDetailViewHolder sharedDetailViewHolder) {
            return sharedDetailViewHolder.nameText;
        }
    }

    public static class GroupTitleViewHolder extends RecyclerView.ViewHolder {
        private final TextView groupTitleText;

        public GroupTitleViewHolder(@NonNull View itemView) {
            super(itemView);

            groupTitleText = itemView.findViewById(R.id.group_title_tv);
        }

        static TextView getGroupTitleText(GroupTitleViewHolder groupTitleViewHolder) {
            return groupTitleViewHolder.groupTitleText;
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setProducts(List<IUICarKeyProduct> products) {
        oldProducts.clear();
        // The current rows are saved before they are replaced so the diff sees the previous state.
        oldProducts.addAll(this.products);
        this.products.clear();
        this.products.addAll(products);

        // List.sort is stable, so rows of the same type keep their incoming order. Types [3, 0, 3,
        // -1] become [-1, 0, 3, 3].
        this.products.sort(Comparator.comparingInt(IUICarKeyProduct::getType));

        ProductDiffCallback diffCallback = new ProductDiffCallback(oldProducts, this.products);
        // Passing true lets DiffUtil also detect moved rows, and the changes are sent to this
        // adapter before refresh runs.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback, true);
        diffResult.dispatchUpdatesTo(this);

        refresh();
    }

    public interface OnProductClickListener {
        void onBannerClick(BannerRequest.BannerItem banner);

        void onProductAction(IUICarKeyProduct product, int type);

        void onProductClick(IUICarKeyProduct product);
    }

    /**
     * Two rows count as the same item when their ids are equal by TextUtils.equals, so two null
     * ids also match.
     */
    public static class ProductDiffCallback extends DiffUtil.Callback {
        private final List<IUICarKeyProduct> oldList;
        private final List<IUICarKeyProduct> newList;

        public ProductDiffCallback(List<IUICarKeyProduct> oldList, List<IUICarKeyProduct> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return TextUtils.equals(oldList.get(oldItemPosition).getId(), newList.get(newItemPosition).getId());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Always true, so the diff sends no change events for rows whose id stays the same,
            // even if their text or logo changed.
            return true;
        }
    }

}
