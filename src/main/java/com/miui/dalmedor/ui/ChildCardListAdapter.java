/*
 * Binds a list of card records to RecyclerView rows, each showing a background image, a name, a
 * label and a status line about issuance or service state. Rows come only from setData, which
 * swaps the shared items list and calls refresh. onBindViewHolder loads the image with Glide, sets
 * the name and right icon, and wires a click that reports the adapter position. It then hands the
 * status text to bindIssueState and enables the row according to isItemEnabled, the same rule that
 * decides whether the right icon shows.
 */
package com.miui.dalmedor.ui;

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
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoExtra;
import com.miui.dalmedor.ui.widget.DataListAdapter;
import com.miui.dalmedor.util.SanitizedUrl;

import java.util.List;

public class ChildCardListAdapter<T extends CardInfo> extends DataListAdapter<T> {

    /**
     * Used for colors, strings and Glide requests. Held for the adapter's whole life.
     */
    private Context context;
    /**
     * Set through setItemClickListener and called directly by each row's click handler, so it has
     * to be set before any row can be tapped.
     */
    private OnItemClickListener itemClickListener;

    /**
     * Starts with a null list handed to DataListAdapter; real rows arrive through setData.
     */
    public ChildCardListAdapter(Context context) {
        super(null);
        this.context = context;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private class CardViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView cardName;
        TextView cardSubLabel;
        TextView description;
        ImageView rightIcon;
        TextView firstSubtitle;
        TextView secondSubtitle;
        View layout;

        /**
         * Looks each child view up once per holder, so binding a recycled row does not repeat
         * findViewById. viewType is accepted but not read.
         */
        public CardViewHolder(View itemView, int viewType) {
            super(itemView);
            layout = itemView.findViewById(R.id.card_list_item_layout);
            cardName = itemView.findViewById(R.id.card_list_item_card_name);
            cardSubLabel = itemView.findViewById(R.id.card_list_item_card_sub_label);
            description = itemView.findViewById(R.id.card_list_item_description);
            rightIcon = itemView.findViewById(R.id.card_list_item_right_icon);
            firstSubtitle = itemView.findViewById(R.id.card_list_item_first_subtitle);
            secondSubtitle = itemView.findViewById(R.id.card_list_item_second_subtitle);
            icon = itemView.findViewById(R.id.card_list_item_icon);
        }
    }

    /**
     * The description is cleared first because some paths set no text. For example, with a card
     * not issued, read correctly, service available, no issue order and no transfer, it stays
     * empty rather than keeping a recycled row's old text.
     */
    private void bindIssueState(CardViewHolder holder, CardInfo cardInfo) {
        holder.description.setText("");
        if (cardInfo.mHasIssue) {
            holder.description.setTextColor(context.getResources().getColor(R.color.state_enable_blue));
            holder.description.setText(R.string.card_list_installed);
            holder.firstSubtitle.setText(cardInfo.mCardNo);
            holder.secondSubtitle.setVisibility(View.GONE);
        } else {
            // A card that is not issued shows its supported areas here. The second subtitle
            // appears only when a ride discount text exists.
            holder.firstSubtitle.setText(cardInfo.mCardUIInfo.mSimpleSupportAreasDesc);
            if (TextUtils.isEmpty(cardInfo.mCardUIInfo.mSimpleRideDiscountDesc)) {
                holder.secondSubtitle.setVisibility(View.GONE);
            } else {
                holder.secondSubtitle.setVisibility(View.VISIBLE);
                holder.secondSubtitle.setText(cardInfo.mCardUIInfo.mSimpleRideDiscountDesc);
            }
            // The color is gray unless the SE read succeeded and service is available. For
            // example, a correct read with service down gives gray plus the status text, or the
            // generic unavailable string when that text is empty.
            int textColor = cardInfo.mIsReadSECorrectly && cardInfo.isServiceAvailable() ? R.color.card_issue_list_first_title_text_color : R.color.card_issue_list_text_color_gray;
            holder.description.setTextColor(context.getResources().getColor(textColor));
            // The checks run in priority order: loading, then unavailable, then pending issue
            // order, then transfer-in. Only the first match sets text.
            if (!cardInfo.mIsReadSECorrectly) {
                holder.description.setText(R.string.card_list_loading);
            } else if (!cardInfo.isServiceAvailable()) {
                holder.description.setText(TextUtils.isEmpty(cardInfo.getServiceStatusDesc()) ? context.getString(R.string.service_unavailable) : cardInfo
                        .getServiceStatusDesc());
            } else if (cardInfo.hasIssueOrder()) {
                // Overrides the color chosen above, so issue-order and transfer messages stay
                // azure even though the default color was set earlier.
                holder.description.setTextColor(context.getResources().getColor(R.color.azure));
                holder.description.setText(R.string.card_list_has_issue_order);
            } else if (cardInfo.canTransferIn()) {
                holder.description.setTextColor(context.getResources().getColor(R.color.azure));
                holder.description.setText(R.string.card_list_transfer);
            }
        }
        // Set after both branches so issued and not issued cards both hide the label view when the
        // label is empty.
        holder.cardSubLabel.setText(cardInfo.getLabel());
        holder.cardSubLabel.setVisibility(TextUtils.isEmpty(cardInfo.getLabel()) ? View.GONE : View.VISIBLE);
    }

    /**
     * A row is enabled only for a non-null record whose SE read succeeded and which is issued, has
     * service available, or carries a non-empty card toast in its extra data. For example, a
     * correct read with service down but toast text set stays enabled and still shows the FAQ
     * icon.
     */
    public boolean isItemEnabled(int position) {
        CardInfo cardInfo = items.get(position);
        return cardInfo != null && cardInfo.mIsReadSECorrectly && (cardInfo.mHasIssue || cardInfo.isServiceAvailable() ||
                !TextUtils.isEmpty(CardInfoExtra.get(cardInfo.getExtra()).getCardToast()));
    }

    /**
     * A null list is ignored and the previous items remain. Otherwise the caller's list reference
     * is kept as is.
     */
    public void setData(List<T> dataList) {
        if (dataList != null) {
            items = dataList;
            refresh();
        }
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        CardInfo cardInfo = items.get(position);
        CardViewHolder cardHolder = (CardViewHolder) holder;
        // The image URL is only used when the UI info exists and the URL is non-empty. If the size
        // token is absent, replace leaves the URL unchanged.
        if (cardInfo.mCardUIInfo != null && !TextUtils.isEmpty(cardInfo.mCardUIInfo.mCardIssuedListBgHdUrl)) {
            // Load a smaller variant of the background image for the list item
            String iconUrl = cardInfo.mCardUIInfo.mCardIssuedListBgHdUrl.replace("w1080h1920q80", "w270h480q80");
            Glide.with(context).load(SanitizedUrl.create(iconUrl)).dontAnimate().placeholder(R.drawable.icon_card_default)
                    .error(R.drawable.icon_card_default).format(DecodeFormat.PREFER_RGB_565).diskCacheStrategy(DiskCacheStrategy.ALL).into(cardHolder.icon);
        } else {
            // Clearing the view cancels any earlier Glide request on this recycled ImageView, so a
            // late image from a previous card cannot replace the default icon.
            Glide.with(context).clear(cardHolder.icon);
            cardHolder.icon.setImageResource(R.drawable.icon_card_default);
        }
        cardHolder.cardName.setText(cardInfo.mCardName);
        // Shows an arrow when service is available and the FAQ icon otherwise. Disabled rows use
        // INVISIBLE, which keeps the icon's space.
        cardHolder.rightIcon.setImageResource(cardInfo.isServiceAvailable() ? miuix.preference.R.drawable.miuix_appcompat_arrow_right :
                R.drawable.icon_faq);
        cardHolder.rightIcon.setVisibility(isItemEnabled(position) ? View.VISIBLE : View.INVISIBLE);
        cardHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time, because rows may move after binding.
                // NO_POSITION means the holder is no longer attached to an item, so the click is
                // dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
        bindIssueState(cardHolder, cardInfo);
        // Runs after bindIssueState and applies the same rule used for the right icon's
        // visibility.
        cardHolder.layout.setEnabled(isItemEnabled(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.child_card_list_item,
                parent, false), viewType);
    }

}
