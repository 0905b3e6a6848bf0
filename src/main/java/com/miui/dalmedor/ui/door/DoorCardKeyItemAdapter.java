/*
 * Builds the flat row list for a door-card product RecyclerView from two product groups and an
 * optional banner row. setProducts takes group 0 as the normal products and group 1 as the extras.
 * buildItems keeps at most three normal products while collapsed, adds a BannerProduct marker when
 * banner data exists, appends all extras, then calls refresh. View type 4 marks the banner, 2 a
 * group-title row, 3 a cloud card and 1 any other product. A show-more link on a collapsed
 * cloud-card row expands the list and rebuilds it.
 */
package com.miui.dalmedor.ui.door;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DoorCardProduct;
import com.miui.dalmedor.ui.widget.BannerPagerAdapter;
import com.miui.dalmedor.ui.widget.DataListAdapter;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.ui.widget.DoorCardItemView;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;
import com.miui.dalmedor.util.CollectionUtils;
import tsm.request.BannerRequest;

import java.util.ArrayList;
import java.util.List;

public class DoorCardKeyItemAdapter extends DataListAdapter<DoorCardProduct> {
    private Context context;
    private OnItemClickListener onItemClickListener;
    /**
     * Group 0 from setProducts. It is listed before the banner and cut to three items while
     * collapsed.
     */
    private List<DoorCardProduct> normalProducts;
    /**
     * Group 1 from setProducts. It is appended in full after the normal products and the banner.
     */
    private List<DoorCardProduct> extraProducts;
    /**
     * True when there are more than three normal products and the list has not been expanded.
     * Cloud-card holders read it to place the show-more link.
     */
    private boolean collapsed;
    /**
     * Set only by the show-more link and never reset in this class, so every later rebuild lists
     * all normal products.
     */
    private boolean expanded;
    private BannerPagerAdapter.OnBannerClickListener bannerListener;
    /**
     * Banner pages. When null or empty, no banner row is added.
     */
    private List<BannerRequest.BannerItem> bannerInfos;

    public DoorCardKeyItemAdapter(Context context) {
        super(new ArrayList<>());
        this.context = context;
    }

    /**
     * Expects at least two groups. Indices 0 and 1 are read without checks, so a shorter list
     * throws IndexOutOfBoundsException.
     */
    public void setProducts(List<List<DoorCardProduct>> products) {
        normalProducts = products.get(0);
        extraProducts = products.get(1);
        buildItems();
    }

    /**
     * Needs setProducts to have run first. If exactly one normal product is left after the
     * removal, it is cleared too. Example: [A, B] minus A leaves [B], which becomes [].
     */
    public void removeProduct(DoorCardProduct product) {
        normalProducts.remove(product);
        if (normalProducts.size() == 1) {
            normalProducts.clear();
        }
        buildItems();
    }

    private void buildItems() {
        // Skips the rebuild until setProducts has supplied groups; for example, setBannerData
        // called earlier returns here. Past this check, both groups must be non-null for the size
        // and addAll calls below.
        if (normalProducts == null && extraProducts == null) {
            return;
        }
        // Example: with 5 normal products and no expansion, collapsed is true. With exactly 3 it
        // is false, because the test is strictly more than three.
        if (normalProducts.size() > 3 && !expanded) {
            collapsed = true;
        } else {
            collapsed = false;
        }
        items.clear();
        if (collapsed) {
            // Keeps indices 0 to 2, the first three products. The third sits at position 2, where
            // a cloud-card row shows the show-more link.
            for (int i=0; i<normalProducts.size() && i<=2; i++) {
                items.add(normalProducts.get(i));
            }
        } else {
            items.addAll(normalProducts);
        }
        // With normal products present, the banner follows them. addBanner refuses an empty list,
        // so with no normal products it is tried again after the extras, which puts it last. With
        // both groups empty, no banner row is added.
        boolean added = addBanner();
        items.addAll(extraProducts);
        if (!added) {
            addBanner();
        }
        refresh();
    }

    /**
     * Appends one BannerProduct marker and reports whether it did. It adds nothing to an empty
     * list or when there is no banner data.
     */
    private boolean addBanner() {
        if (items.isEmpty() || CollectionUtils.isListEmpty(bannerInfos)) {
            return false;
        }
        items.add(new BannerProduct());
        return true;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setBannerData(BannerPagerAdapter.OnBannerClickListener listener, List<BannerRequest.BannerItem> items) {
        this.bannerListener = listener;
        this.bannerInfos = items;
        buildItems();
    }

    /**
     * Ids are positions, so an item's id changes whenever the list is rebuilt and rows shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    // Group titles and banners are reported as Integer.MIN_VALUE
    public int getDisplayItemType(int position) {
        // Other types pass through unchanged: 1 for plain products and 3 for cloud cards.
        int itemType = getItemViewType(position);
        if (itemType == 2 || itemType == 4) {
            return Integer.MIN_VALUE;
        }
        return itemType;
    }

    @Override
    public int getItemViewType(int position) {
        // Order of checks matters. The banner marker is tested first, and a non-empty card-type
        // group outranks the cloud flag, so a group-title row is type 2 even when isCloudCard is
        // true.
        DoorCardProduct item = items.get(position);
        if (item instanceof BannerProduct) {
            return 4;
        }
        if (!TextUtils.isEmpty(item.getCardTypeGroup())) {
            return 2;
        } else {
            return item.isCloudCard() ? 3 : 1;
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 3, 1 and 4 get their own layouts. Every other type, which here means 2, gets the
        // title text row.
        if (viewType == 3) {
            return new CloudCardViewHolder(LayoutInflater.from(context).inflate(R.layout.cloud_mifare_card_item_view, parent, false));
        } else if (viewType == 1) {
            return new CarKeyViewHolder(LayoutInflater.from(context).inflate(R.layout.door_card_car_key_item, parent, false));
        } else if (viewType == 4) {
            return new BannerViewHolder(LayoutInflater.from(context).inflate(R.layout.door_card_select_banner, parent, false));
        } else {
            return new TextViewHolder(LayoutInflater.from(context).inflate(R.layout.door_card_car_key_text_item, parent, false));
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Banner data is pushed again on each attach, as well as in onBindViewHolder, using the
        // adapter's current listener and list.
        if (holder instanceof BannerViewHolder && !CollectionUtils.isListEmpty(bannerInfos)) {
            ((BannerViewHolder) holder).bind(bannerListener, bannerInfos);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Dispatches on the holder's view type, which matches the holder class chosen in
        // onCreateViewHolder, so each cast below is to the right class.
        if (holder.getItemViewType() == 3) {
            ((CloudCardViewHolder) holder).bind(position);
        } else if (holder.getItemViewType() == 1) {
            ((CarKeyViewHolder) holder).bind(position);
        } else if (holder.getItemViewType() == 4) {
            ((BannerViewHolder) holder).bind(bannerListener, bannerInfos);
        } else {
            ((TextViewHolder) holder).bind(position);
        }
    }

    /**
     * Receives the product of a tapped car-key row or cloud-card row.
     */
    public interface OnItemClickListener {
        void onItemClick(DoorCardProduct product);
    }

    public class CarKeyViewHolder extends RecyclerView.ViewHolder {
        private DoorCardItemView carKeyItemView;

        public CarKeyViewHolder(@NonNull View itemView) {
            super(itemView);
            carKeyItemView = itemView.findViewById(R.id.door_card_car_key_item);
        }

        /**
         * A null entry returns early, leaving a recycled view with its previous data and click
         * listener.
         */
        public void bind(final int position) {
            DoorCardProduct product = items.get(position);
            if (product == null) {
                return;
            }
            carKeyItemView.setData(product);
            // The listener field is read at click time, so a listener set after binding still
            // takes effect.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(product);
                    }
                }
            });
        }
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public TextViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.door_card_title);
        }

        public void bind(final int position) {
            DoorCardProduct product = items.get(position);
            if (product == null) {
                return;
            }
            if (!TextUtils.isEmpty(product.getCardTypeGroup())) {
                titleView.setText(product.getCardTypeGroup());
            }
        }
    }

    public class CloudCardViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private TextView rightValueView;
        private ImageView logoView;
        private View showMoreView;
        private View layoutView;
        private Context context;

        public CloudCardViewHolder(@NonNull View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            layoutView = itemView.findViewById(R.id.mifare_cloud_card_layout);
            logoView = itemView.findViewById(R.id.logo_iv);
            titleView = itemView.findViewById(R.id.title);
            subtitleView = itemView.findViewById(R.id.subtitle);
            rightValueView = itemView.findViewById(R.id.right_value);
            showMoreView = itemView.findViewById(R.id.show_more_textview);
        }

        public void bind(final int position) {
            final DoorCardProduct product = items.get(position);
            if (product == null) {
                return;
            }
            // Glide loads the card art into the logo, showing mifare_card_face2 as the placeholder
            // meanwhile.
            Glide.with(context).load(product.getCardArt()).placeholder(context.getDrawable(R.drawable.mifare_card_face2)).into(logoView);
            if (!TextUtils.isEmpty(product.getName())) {
                titleView.setText(product.getName());
            }
            subtitleView.setText(product.getSubtitle());
            // Downloadable products are labelled "not added"; all others are labelled "added".
            if (product.isDownloadable()) {
                rightValueView.setText(context.getString(R.string.not_added));
            } else {
                rightValueView.setText(context.getString(R.string.added));
            }
            // The link appears only on position 2 while collapsed, the last normal product shown,
            // and is hidden on every other row so recycled views do not keep it.
            if (collapsed && position == 2) {
                showMoreView.setVisibility(View.VISIBLE);
            } else {
                showMoreView.setVisibility(View.GONE);
            }
            this.itemView.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    // Called without a null check, so setOnItemClickListener must have been called
                    // before a cloud-card row is tapped.
                    onItemClickListener.onItemClick(product);
                }
            });
            showMoreView.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    // Expanding lasts for the life of the adapter. The rebuild leaves collapsed
                    // false, so the rebound rows hide the link.
                    expanded = true;
                    buildItems();
                }
            });
        }
    }

    public static class BannerViewHolder extends RecyclerView.ViewHolder {
        private IndicatorBannerView bannerView;

        public BannerViewHolder(@NonNull View itemView) {
            super(itemView);
            bannerView = itemView.findViewById(R.id.banner_view);
            // Indicator styling is set once per holder; bind only changes the listener and the
            // pages.
            bannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
            bannerView.scrollIndicator(R.dimen.banner_indicator_bar_item_dimen, 0);
        }

        public void bind(BannerPagerAdapter.OnBannerClickListener listener, List<BannerRequest.BannerItem> infoList) {
            bannerView.setDataWithClickListener(listener, infoList);
        }
    }

    /**
     * Marker item for the banner row. It carries no product data and is recognised by its type in
     * getItemViewType.
     */
    public static final class BannerProduct extends DoorCardProduct {

    }
}
