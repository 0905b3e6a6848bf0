/*
 * Adapter for a mixed card list with five row kinds: transit card, banner, empty placeholder,
 * recommended big card and group header. Each entity's getViewType() must equal a CardViewType
 * ordinal. onCreateViewHolder turns that ordinal into a holder built from views preloaded by the
 * CardViewPreloader, and onBindViewHolder dispatches on the same ordinal. Clicks go to the
 * CardItemClickListener. The shared location and isExpanded fields are read only at bind time, so
 * changing them affects a row when it is next rebound. The context is held weakly, and the
 * holders' bind methods stop early once it is gone.
 */
package com.miui.dalmedor.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CloudTransitCardInfo;
import com.miui.dalmedor.entity.transit.CardItemBannerEntity;
import com.miui.dalmedor.entity.transit.CardItemEntity;
import com.miui.dalmedor.entity.transit.CardItemGroupNameEntity;
import com.miui.dalmedor.entity.transit.CardItemRecommendBigCardEntity;
import com.miui.dalmedor.entity.transit.CardItemTransportationEntity;
import com.miui.dalmedor.ui.widget.DataListAdapter;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;
import com.miui.dalmedor.util.CardViewPreloader;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.SanitizedUrl;
import com.miui.dalmedor.util.ViewUtil;

import tsm.request.BannerRequest;

import java.lang.ref.WeakReference;
import java.util.List;

public class CardItemListAdapter extends DataListAdapter<CardItemEntity> {
    public interface CardItemClickListener {
        void onBannerClick(BannerRequest.BannerItem bannerItem);

        void onCardClick(CardInfo cardInfo);

        void onLocationClick();

        void onMoreClick();

        void onRecommendCardClick(CardInfo cardInfo);

        void onRecommendListClick(CardInfo cardInfo);
    }

    /**
     * Renders banners from the entity last given to setBannerEntity. Rendering happens both on
     * bind and again each time the row is attached to the window.
     */
    private class BannerViewHolder extends RecyclerView.ViewHolder {
        private CardItemBannerEntity mBannerEntity;
        private IndicatorBannerView mBannerView;

        public BannerViewHolder(@NonNull View view) {
            super(view);
            mBannerView = view.findViewById(R.id.banner_view);

            ViewUtil.setForceDarkAllowed(mBannerView, false);
            mBannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
            mBannerView.scrollIndicator(R.dimen.banner_indicator_bar_item_dimen, 0);
        }

        /**
         * Maps a clicked page index back to its item in the same list that was passed to the
         * banner view.
         */
        private void onBannerItemClick(List list, int pos) {
            mItemClickListener.onBannerClick((BannerRequest.BannerItem) list.get(pos));
        }

        private void renderBanners() {
            List bannerList = mBannerEntity.getBannerList();
            // The click lambda captures this particular bannerList, so a later re-render with a
            // new entity installs a fresh mapping.
            mBannerView.setDataWithClickListener(position -> onBannerItemClick(bannerList, position), bannerList);
        }

        private void setBannerEntity(CardItemEntity entity) {
            mBannerEntity = (CardItemBannerEntity) entity;
        }
    }

    private class CardViewHolder extends RecyclerView.ViewHolder {
        TextView cardName;
        TextView description;
        ImageView rightIcon;
        TextView firstSubtitle;
        TextView secondSubtitle;
        ImageView icon;
        View moreLayout;
        TextView subLabel;
        ImageView expandIcon;

        public CardViewHolder(View view) {
            super(view);
            cardName = view.findViewById(R.id.card_list_item_card_name);
            subLabel = view.findViewById(R.id.card_list_item_card_sub_label);
            description = view.findViewById(R.id.card_list_item_description);
            rightIcon = view.findViewById(R.id.card_list_item_right_icon);
            firstSubtitle = view.findViewById(R.id.card_list_item_first_subtitle);
            secondSubtitle = view.findViewById(R.id.card_list_item_second_subtitle);
            icon = view.findViewById(R.id.card_list_item_icon);
            moreLayout = view.findViewById(R.id.card_list_item_more_card_layout);
            expandIcon = view.findViewById(R.id.icon_expanded);
        }

        /**
         * Visibility values come straight from the entity, which must return View constants.
         */
        private void bindTexts(Context context, CardItemTransportationEntity entity) {
            description.setText(entity.getDescriptionContent(context));
            description.setTextColor(entity.getDescriptionTextColor(context));
            firstSubtitle.setText(entity.getFirstSubTitleContent());
            firstSubtitle.setVisibility(entity.getFirstSubTitleEnable());
            secondSubtitle.setText(entity.getSecondSubTitleContent(context));
            secondSubtitle.setVisibility(entity.getSecondSubTitleEnable(context));
            subLabel.setText(entity.getLabel());
            subLabel.setVisibility(entity.getLabelState());
        }

        private void onExpandClicked(View view) {
            mItemClickListener.onMoreClick();
        }

        public void bind(CardItemEntity entity, int pos) {
            Context context = mContextRef.get();
            // The context is weakly held, so binding is skipped once it has been collected, and
            // the row keeps its previous content.
            if (context == null) {
                return;
            }
            CardItemTransportationEntity cardItemTransportationEntity = (CardItemTransportationEntity) entity;

            // Load the smaller thumbnail variant of the card picture
            String picUrl = cardItemTransportationEntity.getCardPicUrl().replace("w1080h1920q80", "w270h480q80");
            Glide.with(icon)
                    .load(SanitizedUrl.create(picUrl))
                    .dontAnimate()
                    .error(R.drawable.icon_card_default)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(icon);

            cardName.setText(cardItemTransportationEntity.getTitle());
            rightIcon.setVisibility(cardItemTransportationEntity.getRightIconState());
            // The image resource is only set when the entity makes the icon visible.
            if (rightIcon.getVisibility() == View.VISIBLE) {
                rightIcon.setImageResource(cardItemTransportationEntity.getResId());
            }
            // Despite its name, this holds the row after the current one; it stays null when the
            // current row is the last in the list.
            CardItemEntity last = null;
            if (pos < items.size() - 1) {
                last = items.get(pos + 1);
            }
            // The expand row appears only under the expanded state, for a collapsible card whose
            // next row is a group header, which makes this card the last one in its group. For
            // example, with items [header, cardA, cardB, header], binding cardB at position 2 sees
            // a header at position 3. In that case it shows the row if isExpanded is true and
            // cardB is collapsible.
            moreLayout.setVisibility(isExpanded
                    && cardItemTransportationEntity.isCollapsible()
                    && last instanceof CardItemGroupNameEntity ? View.VISIBLE : View.GONE);
            bindTexts(context, cardItemTransportationEntity);
            // A new debounced listener replaces the previous one on every bind, so a recycled view
            // always opens the card it currently shows.
            itemView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View view) {
                    mItemClickListener.onCardClick(cardItemTransportationEntity.getCardInfo());
                }
            });
            // The icon and click handler are only set when the row is visible. A recycled view
            // that hides the row keeps its old handler, but the hidden row cannot receive taps.
            if (moreLayout.getVisibility() == View.VISIBLE) {
                expandIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.icon_expanded, null));
                moreLayout.setOnClickListener(this::onExpandClicked);
            }
            itemView.setEnabled(cardItemTransportationEntity.isEnabled());
        }
    }

    public enum CardViewType {
        CARD_VALUE,
        BANNER,
        EMPTY_CARD,
        RECOMMEND_BIG_CARD,
        GROUP_NAME
    }

    private class EmptyCardViewHolder extends RecyclerView.ViewHolder {
        public EmptyCardViewHolder(@NonNull View view) {
            super(view);
        }
    }

    private class GroupNameViewHolder extends RecyclerView.ViewHolder {
        View groupLayout;
        TextView groupName;
        TextView locationText;
        View locationIcon;

        public GroupNameViewHolder(@NonNull View view) {
            super(view);

            groupLayout = view.findViewById(R.id.card_group_layout);
            groupName = view.findViewById(R.id.card_group_name);
            locationText = view.findViewById(R.id.card_location);
            locationIcon = view.findViewById(R.id.card_group_right_icon);
        }

        public void bind(CardItemEntity entity) {
            Context context = mContextRef.get();
            if (context == null) {
                return;
            }
            CardItemGroupNameEntity cardItemGroupNameEntity = (CardItemGroupNameEntity) entity;
            groupName.setText(cardItemGroupNameEntity.getGroupName());
            // Hidden location views use INVISIBLE rather than GONE, so the header keeps the same
            // layout either way.
            if (cardItemGroupNameEntity.isShowLocationIcon()) {
                locationText.setVisibility(View.VISIBLE);
                locationIcon.setVisibility(View.VISIBLE);
                groupLayout.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void onSafeClick(View view) {
                        mItemClickListener.onLocationClick();
                    }
                });
                // The header is marked as an accessibility heading only when it is not clickable.
                groupLayout.setAccessibilityHeading(false);
            } else {
                locationText.setVisibility(View.INVISIBLE);
                locationIcon.setVisibility(View.INVISIBLE);
                groupLayout.setOnClickListener(null);
                groupLayout.setAccessibilityHeading(true);
            }
            // Location text is set even when hidden, so it is current if a later bind shows it.
            locationText.setText(location);
        }
    }

    private class RecommendBigCardViewHolder extends RecyclerView.ViewHolder {
        ImageView background;
        View bgFrameLayout;
        Button introButton;
        TextView subLabel;
        TextView subTitle;
        TextView title;
        View layout;

        public RecommendBigCardViewHolder(@NonNull View view) {
            super(view);

            layout = view.findViewById(R.id.card_list_item_recommend_layout);
            bgFrameLayout = view.findViewById(R.id.bg_frame_layout);
            background = view.findViewById(R.id.background);
            title = view.findViewById(R.id.title);
            subLabel = view.findViewById(R.id.sub_label);
            subTitle = view.findViewById(R.id.sub_title);
            introButton = view.findViewById(R.id.btn_intro_card);
        }

        public void bind(CardItemEntity entity) {
            Context context = mContextRef.get();
            if (context == null) {
                return;
            }
            CardItemRecommendBigCardEntity cardItemRecommendBigCardEntity = (CardItemRecommendBigCardEntity) entity;
            title.setText(cardItemRecommendBigCardEntity.getTitle());
            subLabel.setText(cardItemRecommendBigCardEntity.getLabel());
            subLabel.setVisibility(cardItemRecommendBigCardEntity.getLabelState());
            subTitle.setVisibility(cardItemRecommendBigCardEntity.getSubTitleState());

            List cloudTransitCards = cardItemRecommendBigCardEntity.getRecommendedCloudTransitCardList();
            // Emptiness is captured once per bind, and the click listener below uses that captured
            // value.
            final boolean recommendedCardsEmpty = CollectionUtils.isListEmpty(cloudTransitCards);
            DebouncedClickListener onClickListener = new DebouncedClickListener() {
                @Override
                protected void onSafeClick(View view) {
                    int id = view.getId();
                    // Only the intro button and background frame get this listener in bind. Those
                    // clicks open either the single card or the transfer list, depending on
                    // whether any cloud transit cards are recommended.
                    if (id != R.id.card_location && id != R.id.card_group_right_icon && id != R.id.card_group_name) {
                        if (id == R.id.bg_frame_layout || id == R.id.btn_intro_card) {
                            CardInfo cardInfo = cardItemRecommendBigCardEntity.getCardInfo();
                            if (recommendedCardsEmpty) {
                                mItemClickListener.onRecommendCardClick(cardInfo);
                            } else {
                                mItemClickListener.onRecommendListClick(cardInfo);
                            }
                        }
                    } else {
                        mItemClickListener.onLocationClick();
                    }
                }
            };

            if (recommendedCardsEmpty) {
                subTitle.setText(cardItemRecommendBigCardEntity.getSubTitleContent());
                introButton.setText(context.getResources().getString(R.string.card_intro_open));
            } else {
                int size = cloudTransitCards.size();
                TextView subTitleView = subTitle;
                Resources resources = context.getResources();

                // The plural form is chosen from the card count, which is also the format
                // argument. For example, 3 cards selects the plural form for 3 and formats 3 into
                // it.
                int pluralsId = R.plurals.card_list_item_transfer_in_card;
                Object[] formatArgs = new Object[1];
                formatArgs[0] = Integer.valueOf(size);
                subTitleView.setText(resources.getQuantityString(pluralsId, size, formatArgs));
                introButton.setText(context.getResources().getString(R.string.transfer_now));
            }

            String picUrl = cardItemRecommendBigCardEntity.getCardPicUrl();
            Glide.with(background)
                    .load(SanitizedUrl.create(picUrl))
                    .dontAnimate()
                    .error(R.drawable.ic_transport_default)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(background);

            introButton.setOnClickListener(onClickListener);
            bgFrameLayout.setOnClickListener(onClickListener);
        }
    }

    private CardViewPreloader viewProvider;
    private String location;
    private boolean isExpanded = false;
    private WeakReference<Context> mContextRef;
    private CardItemClickListener mItemClickListener;

    public CardItemListAdapter(Context context) {
        super(null);
        mContextRef = new WeakReference<>(context);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof BannerViewHolder) {
            ((BannerViewHolder) holder).renderBanners();
        }
    }

    /**
     * Returns the group id of the entity at the given adapter position.
     */
    public int getItemGroupId(int i) {
        return items.get(i).getGroupId();
    }

    public void setLocation(String location) {
        this.location = location;
        // Only position 0 is rebound. Location text shown in any other row updates only when that
        // row is next bound.
        if (!CollectionUtils.isListEmpty(items)) {
            notifyItemChanged(0);
            onDataChanged();
        }
    }

    public void setExpanded(boolean isExpand) {
        this.isExpanded = isExpand;
    }

    public void setViewProvider(CardViewPreloader cardViewPreloader) {
        viewProvider = cardViewPreloader;
    }

    public void setItems(List<CardItemEntity> data) {
        // A null list keeps the current items unchanged.
        if (data != null) {
            this.items = data;
            refresh();
        }
    }

    public void insertItemsAfterTransitCard(List<CardItemEntity> data) {
        // Scans backward for the last transit card whose card info is a CloudTransitCardInfo, and
        // inserts the new items right after it. If there is none, index ends at -1 and the items
        // go to the front. For example, with a cloud card at index 2 of five items, the new items
        // start at index 3.
        int index = items.size() - 1;
        while (true) {
            if (index < 0) {
                index = -1;
                break;
            }
            CardItemEntity cardItemEntity = items.get(index);
            if ((cardItemEntity instanceof CardItemTransportationEntity) && (((CardItemTransportationEntity) cardItemEntity).getCardInfo() instanceof CloudTransitCardInfo)) {
                break;
            }
            index--;
        }
        items.addAll(index + 1, data);
        // Expansion is reset, and the anchor card is rebound so its expand row is re-evaluated
        // against its new neighbour.
        isExpanded = false;
        if (index >= 0) {
            notifyItemChanged(index);
        }
        notifyItemRangeInserted(index + 1, data.size());
        onDataChanged();
    }

    @Override
    public int getItemViewType(int i) {
        return items.get(i).getViewType();
    }

    public void setItemClickListener(CardItemClickListener cardItemClickListener) {
        this.mItemClickListener = cardItemClickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        super.onBindViewHolder(holder, i);
        CardItemEntity cardItemEntity = items.get(i);
        // Empty placeholder rows need no binding, so they fall through untouched.
        if (holder.getItemViewType() == CardViewType.RECOMMEND_BIG_CARD.ordinal()) {
            ((RecommendBigCardViewHolder) holder).bind(cardItemEntity);
        } else if (holder.getItemViewType() != CardViewType.EMPTY_CARD.ordinal()) {
            if (holder.getItemViewType() == CardViewType.BANNER.ordinal()) {
                BannerViewHolder bannerViewHolder = (BannerViewHolder) holder;
                bannerViewHolder.setBannerEntity(cardItemEntity);
                // Binding renders immediately, and onViewAttachedToWindow renders again on attach.
                bannerViewHolder.renderBanners();
            } else if (holder.getItemViewType() == CardViewType.CARD_VALUE.ordinal()) {
                ((CardViewHolder) holder).bind(cardItemEntity, i);
            } else if (holder.getItemViewType() == CardViewType.GROUP_NAME.ordinal()) {
                ((GroupNameViewHolder) holder).bind(cardItemEntity);
            }
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.R)
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every holder view comes from the view provider, so setViewProvider must be called before
        // the list creates rows.
        if (i == CardViewType.CARD_VALUE.ordinal()) {
            return new CardViewHolder(viewProvider.getItemView());
        }

        if (i == CardViewType.BANNER.ordinal()) {
            return new BannerViewHolder(viewProvider.getIndicatorBannerView());
        }

        if (i == CardViewType.EMPTY_CARD.ordinal()) {
            return new EmptyCardViewHolder(viewProvider.getEmptyItemView());
        }

        if (i == CardViewType.RECOMMEND_BIG_CARD.ordinal()) {
            return new RecommendBigCardViewHolder(viewProvider.getRecommendBigCardView());
        }

        if (i == CardViewType.GROUP_NAME.ordinal()) {
            return new GroupNameViewHolder(viewProvider.getGroupNameItemView());
        }

        // A view type that matches no CardViewType ordinal yields null.
        return null;
    }
}
