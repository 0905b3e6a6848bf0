/*
 * Binds a list of CardInfo entries into a RecyclerView as three kinds of row: banner rows, a
 * location-recommendation placeholder row and ordinary card rows with an optional group header.
 * getItemViewType and onBindViewHolder classify each entry the same way, by card type and group
 * type, and ItemViewHolder looks up only the views that its row kind uses. Card rows compare their
 * group type with the neighbouring entries to decide whether the group header shows, and
 * refreshIssueState fills in subtitles and status text. Banner URLs, location text and the
 * more-card flag come in through setters and are read at bind time. Clicks are forwarded to a
 * single OnItemClickListener.
 */
package com.miui.tsmclient.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoExtra;
import com.miui.dalmedor.entity.CloudTransitCardInfo;
import com.miui.dalmedor.entity.TrafficCardGroupType;
import com.miui.dalmedor.ui.widget.ImagePagerAdapter;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;
import com.miui.dalmedor.ui.widget.ListRecyclerViewAdapter;
import com.miui.dalmedor.ui.widget.OnValidClickListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The list lives in the inherited mList, which starts as null through super(null) and is replaced
 * by updateData. Binding reads only CardInfo members, so T just narrows the element type that
 * callers pass in.
 */
public class CardListAdapter<T extends CardInfo> extends ListRecyclerViewAdapter<T> {
    private Context mContext;
    private OnItemClickListener mItemClickListener;
    /**
     * Image URLs for the banner row, handed to IndicatorBannerView on every banner bind and
     * attach; null until setBanners is called.
     */
    private List<String> mBanners;
    private DisplayImageOptions mDisplayImageOptions;
    /**
     * When true, the first row of the MORE group shows the more-card link instead of the header
     * divider.
     */
    private boolean mShowMoreRecommendedCard = false;
    /**
     * Location text shown beside the first row's group header, on RECOMMEND rows and in the empty
     * recommendation row.
     */
    private String mLocation;

    /**
     * Row kinds; their ordinal() values serve as the RecyclerView view type ints in every
     * comparison in this adapter.
     */
    public enum ITEM_VIEW_TYPE {
        CARD_VALUE,
        BANNER,
        EMPTY_CARD,
    }

    /**
     * Positions passed in are adapter positions read at click time. onItemHeadClick comes from the
     * first row's header and from the empty recommendation row, and onPagerItemClick carries the
     * banner page index.
     */
    public interface OnItemClickListener {

        void onItemClick(int position);

        void onMoreItemClick();

        void onItemHeadClick(int position);

        void onPagerItemClick(int position);
    }

    /**
     * Holds views for all three row kinds, but only the fields for the given viewType are looked
     * up and the rest stay null. Binding code must therefore touch only the fields that match the
     * row's type.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mCardGroupLayout;
        LinearLayout mCardItemLayout;
        TextView mCardGroupName;
        TextView mMyLocation;
        ImageView mIvLocation;
        TextView mTvCardName;
        TextView mTvCardSubScript;
        TextView mTvDescription;
        ImageView mIvIcon;
        ImageView mIvRightIcon;
        LinearLayout mHorizontalSubtitleLayout;
        TextView mTvFirstHorizontalSubtitle;
        TextView mTvSecondHorizontalSubtitle;
        LinearLayout mVerticalSubtitleLayout;
        TextView mTvFirstVerticalSubtitle;
        TextView mTvSecondVerticalSubtitle;
        LinearLayout mMoreCardLayout;
        View mCardGroupHeadDivider;
        IndicatorBannerView mBannerView;
        LinearLayout mEmptyCardTitleLayout;

        public ItemViewHolder(View view, int viewType) {
            super(view);
            if (viewType == ITEM_VIEW_TYPE.CARD_VALUE.ordinal()) {
                mCardGroupLayout = (LinearLayout) view.findViewById(R.id.card_group_layout);
                mCardItemLayout = (LinearLayout) view.findViewById(R.id.card_list_item_layout);
                mTvCardName = (TextView) view.findViewById(R.id.card_list_item_card_name);
                mTvCardSubScript = (TextView) view.findViewById(R.id.card_list_item_card_sub_script);
                mTvDescription = (TextView) view.findViewById(R.id.card_list_item_description);
                mIvRightIcon = (ImageView) view.findViewById(R.id.card_list_item_right_icon);
                mVerticalSubtitleLayout = (LinearLayout) view.findViewById(R.id.card_list_item_vertical_subtitle);
                mTvFirstVerticalSubtitle = (TextView) view.findViewById(R.id.card_list_item_first_vertical_subtitle);
                mTvSecondVerticalSubtitle = (TextView) view.findViewById(R.id.card_list_item_second_vertical_subtitle);
                mHorizontalSubtitleLayout = (LinearLayout) view.findViewById(R.id.card_list_item_horizontal_subtitle);
                mTvFirstHorizontalSubtitle = (TextView) view.findViewById(R.id.card_list_item_first_horizontal_subtitle);
                mTvSecondHorizontalSubtitle = (TextView) view.findViewById(R.id.card_list_item_second_horizontal_subtitle);
                mIvIcon = (ImageView) view.findViewById(R.id.card_list_item_icon);
                mCardGroupName = (TextView) view.findViewById(R.id.card_group_name);
                mMyLocation = (TextView) view.findViewById(R.id.card_location);
                mIvLocation = (ImageView) view.findViewById(R.id.card_group_right_icon);
                mMoreCardLayout = (LinearLayout) view.findViewById(R.id.card_list_item_more_card_layout);
                mCardGroupHeadDivider = view.findViewById(R.id.card_group_head_divider);
            } else if (viewType == ITEM_VIEW_TYPE.BANNER.ordinal()) {
                mBannerView = (IndicatorBannerView) view.findViewById(R.id.banner_view);
                // The indicator style is set once when the holder is created; binds change only
                // the banner data.
                mBannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
                mBannerView.setIndicatorBarItemDimenAndInterval(R.dimen.banner_indicator_bar_item_dimen, 0);
            } else if (viewType == ITEM_VIEW_TYPE.EMPTY_CARD.ordinal()) {
                mMyLocation = (TextView) view.findViewById(R.id.card_location);
                mEmptyCardTitleLayout = (LinearLayout) view.findViewById(R.id.card_group_layout);
            }
        }
    }

    /**
     * Loading, empty-URL and failure states all show the same default drawable. Images are cached
     * in memory and on disk and decoded as RGB_565, which takes 2 bytes per pixel instead of 4.
     */
    public CardListAdapter(Context context) {
        super(null);
        mContext = context;
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.ic_transport_default)
                .showImageForEmptyUri(R.drawable.ic_transport_default)
                .showImageOnFail(R.drawable.ic_transport_default)
                .build();
    }

    public void setItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setBanners(List<String> banners) {
        mBanners = banners;
    }

    @Override
    public int getItemViewType(int position) {
        CardInfo cardInfo = mList.get(position);
        // A "DUMMY" card becomes the empty recommendation row when its group is LOCATION_RECOMMEND
        // and a banner row otherwise; every other entry, "RECOMMEND" included, is a card-value
        // row. onBindViewHolder repeats this test, so the two must stay in step or a holder would
        // be cast to the wrong layout.
        if (TextUtils.equals("DUMMY", cardInfo.getCardType()) && cardInfo.mGroupType ==
                TrafficCardGroupType.LOCATION_RECOMMEND.getId()) {
            return ITEM_VIEW_TYPE.EMPTY_CARD.ordinal();
        } else if (TextUtils.equals("DUMMY", cardInfo.getCardType())) {
            return ITEM_VIEW_TYPE.BANNER.ordinal();
        }
        return ITEM_VIEW_TYPE.CARD_VALUE.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_VIEW_TYPE.CARD_VALUE.ordinal()) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.card_list_item, parent, false), viewType);
        } else if (viewType == ITEM_VIEW_TYPE.BANNER.ordinal()) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.indicator_banner_layout, parent, false), viewType);
        } else if (viewType == ITEM_VIEW_TYPE.EMPTY_CARD.ordinal()) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.card_list_empty_item, parent, false), viewType);
        }
        return null;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
        super.onViewAttachedToWindow(viewHolder);
        // Refreshing the banner on attach means a holder that comes back from the recycler cache
        // without being rebound still picks up the current mBanners and listener.
        if (viewHolder.getItemViewType() == ITEM_VIEW_TYPE.BANNER.ordinal()) {
            updateBanner((CardListAdapter<T>.ItemViewHolder) viewHolder);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        CardInfo info = mList.get(position);
        CardListAdapter<T>.ItemViewHolder holder = (CardListAdapter<T>.ItemViewHolder) viewHolder;

        if (TextUtils.equals("DUMMY", info.getCardType()) && info.mGroupType ==
                TrafficCardGroupType.LOCATION_RECOMMEND.getId()) {
            holder.mMyLocation.setText(mLocation);
            holder.mEmptyCardTitleLayout.setOnClickListener(new OnValidClickListener() {
                @Override
                protected void onValidClick(View v) {
                    // The position is read when the click happens rather than captured at bind
                    // time, because the row may have moved since. NO_POSITION means the holder is
                    // no longer tied to an item, so the click is dropped.
                    int itemPosition = viewHolder.getAdapterPosition();
                    if (itemPosition != RecyclerView.NO_POSITION) {
                        mItemClickListener.onItemHeadClick(itemPosition);
                    }
                }
            });

        } else if (TextUtils.equals("DUMMY", info.getCardType())) {
            updateBanner(holder);
        } else if (TextUtils.equals(info.getCardType(), "RECOMMEND")) {
            // RECOMMEND entries show only a group header with the location and hide the card body.
            holder.mCardGroupName.setText(info.mGroupName);
            holder.mCardItemLayout.setVisibility(View.GONE);
            holder.mMyLocation.setText(mLocation);
            holder.mMyLocation.setVisibility(View.VISIBLE);
            holder.mIvLocation.setVisibility(View.VISIBLE);
            holder.mCardGroupLayout.setVisibility(View.VISIBLE);
        } else {
            if (info.mCardUIInfo != null && !TextUtils.isEmpty(info.mCardUIInfo.mCardIssuedListBgHdUrl)) {
                // The URL is rewritten by swapping one fixed token for another before loading.
                // Without UI info or a URL, no image is loaded and the ImageView keeps whatever it
                // already shows.
                String icon = info.mCardUIInfo.mCardIssuedListBgHdUrl.replace("w1080h1920q80", "w270h480q80");
                ImageLoader.getInstance().displayImage(icon, holder.mIvIcon,
                        mDisplayImageOptions);
            }

            holder.mTvCardName.setText(info.mCardName);
            // Serviceable cards get an arrow and others a help icon. Disabled rows hide the icon
            // with INVISIBLE, so it still keeps its space.
            holder.mIvRightIcon.setImageResource(info.isServiceAvailable() ?
                    R.drawable.arrow_right_dark : R.drawable.icon_faq);
            holder.mIvRightIcon.setVisibility(isEnabled(position) ? View.VISIBLE : View.INVISIBLE);
            // The divider and the more-card link are reset to hidden because holders are reused;
            // the header logic below turns them back on only at the start of a TRANSFER or MORE
            // group.
            holder.mCardGroupHeadDivider.setVisibility(View.GONE);

            holder.mMoreCardLayout.setVisibility(View.GONE);

            holder.mCardItemLayout.setBackgroundResource(R.drawable.recycler_view_middle_item_bg);

            // This check against the next entry is always overridden below, because the position-0
            // branch and the previous-entry comparison set the header visibility again. For the
            // last row, nextPosition equals getItemCount() and the check is skipped.
            int nextPosition = position + 1;
            if (nextPosition < getItemCount()) {
                CardInfo nextInfo = mList.get(nextPosition);
                if (nextInfo.mGroupType != info.mGroupType) {
                    holder.mCardItemLayout.setBackgroundResource(R.drawable.recycler_view_middle_item_bg);
                    holder.mCardGroupName.setText(info.mGroupName);
                    holder.mCardGroupLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.mCardGroupLayout.setVisibility(View.GONE);
                }
            }

            // The first row always shows its group header with the location, and that header
            // reports taps through onItemHeadClick.
            if (position == 0) {
                holder.mCardGroupName.setText(info.mGroupName);
                holder.mMyLocation.setText(mLocation);
                holder.mMyLocation.setVisibility(View.VISIBLE);
                holder.mIvLocation.setVisibility(View.VISIBLE);
                holder.mCardGroupLayout.setVisibility(View.VISIBLE);
                holder.mCardGroupLayout.setOnClickListener(new OnValidClickListener() {
                    @Override
                    protected void onValidClick(View v) {
                        int itemPosition = viewHolder.getAdapterPosition();
                        if (itemPosition != RecyclerView.NO_POSITION) {
                            mItemClickListener.onItemHeadClick(itemPosition);
                        }
                    }
                });
            } else {
                // Example: groups [A, A, TRANSFER]. Row 1 matches row 0, so its header is hidden;
                // row 2 starts TRANSFER, so its header and divider show. Location views appear
                // only on the first row.
                CardInfo pre = mList.get(position - 1);
                holder.mMyLocation.setVisibility(View.GONE);
                holder.mIvLocation.setVisibility(View.GONE);
                if (pre.mGroupType != info.mGroupType) {
                    holder.mCardGroupName.setText(info.mGroupName);
                    holder.mCardGroupLayout.setVisibility(View.VISIBLE);
                    if (info.mGroupType == TrafficCardGroupType.TRANSFER.getId()) {
                        holder.mMoreCardLayout.setVisibility(View.GONE);
                        holder.mCardGroupHeadDivider.setVisibility(View.VISIBLE);
                    }
                    // At the start of the MORE group, mShowMoreRecommendedCard chooses between the
                    // more-card link and the plain divider.
                    if (info.mGroupType == TrafficCardGroupType.MORE.getId()) {
                        if (mShowMoreRecommendedCard) {
                            holder.mMoreCardLayout.setVisibility(View.VISIBLE);
                            holder.mCardGroupHeadDivider.setVisibility(View.GONE);
                        } else {
                            holder.mCardGroupHeadDivider.setVisibility(View.VISIBLE);
                            holder.mMoreCardLayout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    holder.mCardGroupLayout.setVisibility(View.GONE);
                }
            }

            // Subtitles, description and label depend on the card's state and are set after the
            // header layout is settled.
            refreshIssueState(holder, info);

            holder.mCardItemLayout.setOnClickListener(new OnValidClickListener() {
                @Override
                protected void onValidClick(View v) {
                    int itemPosition = viewHolder.getAdapterPosition();
                    if (itemPosition != RecyclerView.NO_POSITION) {
                        mItemClickListener.onItemClick(itemPosition);
                    }
                }
            });

            // This listener is plain OnClickListener rather than OnValidClickListener and does not
            // look up the position, since onMoreItemClick takes no argument.
            holder.mMoreCardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onMoreItemClick();
                }
            });

            // Disabled rows stay visible but ignore taps, in line with the hidden right icon
            // above.
            holder.mCardItemLayout.setEnabled(isEnabled(position));
        }
    }

    /**
     * Because && binds tighter than ||, a CloudTransitCardInfo is always enabled. Any other card
     * needs a successful SE read plus an issued card, an available service or a non-empty toast in
     * its extra. Example: mIsReadSECorrectly false on a plain card gives false, and a null entry
     * also gives false.
     */
    public boolean isEnabled(int position) {
        CardInfo cardInfo = mList.get(position);
        return cardInfo != null && cardInfo.mIsReadSECorrectly &&
                (cardInfo.mHasIssue || cardInfo.isServiceAvailable() || !TextUtils.isEmpty(CardInfoExtra.get
                        (cardInfo.getExtra()).getCardToast())) || cardInfo instanceof CloudTransitCardInfo;
    }

    /**
     * Null data is ignored and the old list is kept; otherwise the whole list is replaced and
     * every row is rebound.
     */
    public void updateData(List<T> data) {
        if (data != null) {
            this.mList = data;
            notifyDataSetChanged();
        }
    }

    /**
     * This setter and setLocation only store their value without notifying, so the change shows on
     * rows bound afterwards.
     */
    public void setShowMoreRecommendedCard(boolean showMoreRecommendedCard) {
        mShowMoreRecommendedCard = showMoreRecommendedCard;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    /**
     * Chooses one of three layouts: horizontal subtitles for cloud transit cards, card number plus
     * an installed notice for issued cards, or area and discount subtitles with a status line for
     * everything else.
     */
    private void refreshIssueState(ItemViewHolder holder, CardInfo card) {
        // The description is cleared first because several paths below leave it untouched. For
        // example, a serviceable card with no issue order and no transfer ends up with empty text.
        holder.mTvDescription.setText("");
        if (card instanceof CloudTransitCardInfo) {
            holder.mVerticalSubtitleLayout.setVisibility(View.GONE);
            holder.mHorizontalSubtitleLayout.setVisibility(View.VISIBLE);
            CloudTransitCardInfo cloudTransitCardInfo = (CloudTransitCardInfo) card;
            String title = cloudTransitCardInfo.getCardBalanceTitle();
            // A non-empty balance title replaces the card name set in onBindViewHolder; the name
            // then moves to the first subtitle.
            if (!TextUtils.isEmpty(title)) {
                holder.mTvCardName.setText(title);
            }

            holder.mTvFirstHorizontalSubtitle.setText(card.mCardName);
            // The last device model used is formatted into a string resource and shown as the
            // second subtitle.
            holder.mTvSecondHorizontalSubtitle.setText(mContext.getResources().getString(R
                    .string.nextpay_card_device, cloudTransitCardInfo.getCardLastUsedDeviceModel()));

            if (!card.isServiceAvailable()) {
                holder.mTvDescription.setText(card.getServiceStatusDesc());
                holder.mTvDescription.setTextColor(mContext.getResources().getColor(R
                        .color.card_issue_list_text_color_gray));
            }
        } else if (card.mHasIssue) {
            // An issued card shows its card number and a fixed installed notice in blue, with the
            // second subtitle hidden.
            holder.mVerticalSubtitleLayout.setVisibility(View.VISIBLE);
            holder.mHorizontalSubtitleLayout.setVisibility(View.GONE);
            holder.mTvDescription.setTextColor(mContext.getResources().getColor(R.color.state_enable_blue));
            holder.mTvDescription.setText(R.string.card_list_installed);
            holder.mTvFirstVerticalSubtitle.setText(card.mCardNo);
            holder.mTvSecondVerticalSubtitle.setVisibility(View.GONE);
        } else {
            holder.mVerticalSubtitleLayout.setVisibility(View.VISIBLE);
            holder.mHorizontalSubtitleLayout.setVisibility(View.GONE);

            holder.mTvFirstVerticalSubtitle.setText(card.mCardUIInfo.mSimpleSupportAreasDesc);
            if (TextUtils.isEmpty(card.mCardUIInfo.mCardDiscountDesc)) {
                holder.mTvSecondVerticalSubtitle.setVisibility(View.GONE);
            } else {
                holder.mTvSecondVerticalSubtitle.setVisibility(View.VISIBLE);
                holder.mTvSecondVerticalSubtitle.setText(card.mCardUIInfo.mSimpleRideDiscountDesc);
            }

            // The text is grey unless the SE read succeeded and the service is available. The
            // issue-order and transfer branches below replace this colour with azure.
            int color = mContext.getResources().getColor(card.mIsReadSECorrectly && card.isServiceAvailable() ?
                    R.color.card_issue_list_first_title_text_color : R.color.card_issue_list_text_color_gray);
            holder.mTvDescription.setTextColor(color);

            // Only the first matching state is shown, in this order: still loading, service
            // unavailable (falling back to a generic string when no description is given), pending
            // issue order, transfer-in possible.
            if (!card.mIsReadSECorrectly) {
                holder.mTvDescription.setText(R.string.card_list_loading);
            } else if (!card.isServiceAvailable()) {
                holder.mTvDescription.setText(
                        TextUtils.isEmpty(card.getServiceStatusDesc())
                                ? mContext.getString(R.string.service_unavailable)
                                : card.getServiceStatusDesc());
            } else if (card.hasIssueOrder()) {
                holder.mTvDescription.setTextColor(mContext.getResources().getColor(R.color.azure));
                holder.mTvDescription.setText(R.string.card_list_has_issue_order);
            } else if (card.canTransferIn()) {
                holder.mTvDescription.setTextColor(mContext.getResources().getColor(R.color.azure));
                holder.mTvDescription.setText(R.string.card_list_transfer);
            }
        }

        // The corner label is hidden when empty, so a recycled holder does not keep an earlier
        // card's label.
        holder.mTvCardSubScript.setText(card.getLabel());
        holder.mTvCardSubScript.setVisibility(TextUtils.isEmpty(card.getLabel()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Every call gives the banner a fresh click adapter and the current mBanners, so page taps
     * always reach the current mItemClickListener.
     */
    private void updateBanner(ItemViewHolder holder) {
        holder.mBannerView.setVisibility(View.VISIBLE);
        holder.mBannerView.updateData(new ImagePagerAdapter.ImagePagerClickListener() {
            @Override
            public void onPagerItemClick(int position) {
                mItemClickListener.onPagerItemClick(position);
            }
        }, mBanners);
    }

}
