/*
 * Binds cloud transit cards into a RecyclerView list. Each row shows the card name, the last used
 * device model, the balance title and a background image, and its confirm button passes the card
 * to the click listener. The context is held weakly; row inflation and binding both take it from
 * that reference. setCards replaces the items and refreshes. Every item must be a
 * CloudTransitCardInfo because binding casts to it.
 */
package com.miui.dalmedor.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardUIInfo;
import com.miui.dalmedor.entity.CloudTransitCardInfo;
import com.miui.dalmedor.ui.widget.DataListAdapter;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.util.SanitizedUrl;

import java.lang.ref.WeakReference;
import java.util.List;

public class TransitCardAdapter extends DataListAdapter<CardInfo> {

    private OnCardClickListener clickListener;
    /**
     * Weak, so the adapter does not keep the context alive. Once it is collected, bindCard returns
     * and leaves the row unchanged.
     */
    private WeakReference<Context> contextRef;

    public TransitCardAdapter(Context context) {
        // Starts with no items; setCards supplies them.
        super(null);
        contextRef = new WeakReference<>(context);
    }

    public void setCards(List<CardInfo> cards) {
        // Keeps the caller's list itself rather than a copy, then refreshes through the base
        // class.
        this.items = cards;
        refresh();
    }

    public void setOnClick(OnCardClickListener clickListener) {
        // Must be set before any confirm click, since the click handler calls it directly.
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CardInfo cardInfo = items.get(position);
        CardViewHolder cardViewHolder = (CardViewHolder) holder;
        cardViewHolder.bindCard(cardInfo);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
        int itemType) {
        View view = LayoutInflater.from(contextRef.get()).inflate(R.layout.trans_card_shift_in_item,
            parent, false);
        return new CardViewHolder(view);
    }

    /**
     * Receives the card whose confirm button was tapped.
     */
    interface OnCardClickListener {
        void onCardClick(CardInfo cardInfo);
    }

    private class CardViewHolder extends RecyclerView.ViewHolder {
        TextView cardNameView;
        TextView cardDeviceView;
        TextView cardBalanceView;
        ImageView cardBackgroundView;
        Button confirmButton;

        public CardViewHolder(@NonNull View itemView) {
            super(itemView);
            cardNameView = itemView.findViewById(R.id.card_name);
            cardDeviceView = itemView.findViewById(R.id.card_device);
            cardBalanceView = itemView.findViewById(R.id.card_balance);
            cardBackgroundView = itemView.findViewById(R.id.iv_card_background);
            confirmButton = itemView.findViewById(R.id.confirm);
        }

        /**
         * Rows are recycled, so every view is set on both sides of each branch. Otherwise a row
         * could keep an earlier card's balance or background.
         */
        private void bindCard(CardInfo cardInfo) {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            // Any CardInfo that is not a CloudTransitCardInfo throws ClassCastException here.
            CloudTransitCardInfo cloudTransitCardInfo = (CloudTransitCardInfo) cardInfo;
            // An empty balance title clears the balance view's text.
            if (!TextUtils.isEmpty(cloudTransitCardInfo.getCardBalanceTitle())) {
                cardBalanceView.setText(cloudTransitCardInfo.getCardBalanceTitle());
            } else {
                cardBalanceView.setText("");
            }
            cardNameView.setText(cloudTransitCardInfo.mCardName);
            cardDeviceView.setText(
                context.getResources().getString(R.string.nextpay_card_device,
                    cloudTransitCardInfo.getCardLastUsedDeviceModel()));
            CardUIInfo cardUIInfo = cloudTransitCardInfo.mCardUIInfo;
            // Without UI info no background is loaded; the default drawable is shown instead.
            if (cardUIInfo != null) {
                // Prefer the animated HD background, fall back to the static one
                String cardBgUrl = cardUIInfo.mCardGifBgHdUrl;
                if (TextUtils.isEmpty(cardBgUrl)) {
                    cardBgUrl = cloudTransitCardInfo.mCardUIInfo.getBackground();
                }

                Glide.with(context).load(SanitizedUrl.create(cardBgUrl))
                    .placeholder(R.drawable.ic_transport_default)
                    .into(cardBackgroundView);
            } else {
                // Clearing cancels any pending Glide load on a recycled row, which could otherwise
                // overwrite the default image when it finishes.
                Glide.with(context).clear(cardBackgroundView);
                cardBackgroundView.setImageResource(R.drawable.ic_transport_default);
            }
            // A new listener is made on each bind, so a recycled row reports the card it shows
            // now, not an earlier one.
            confirmButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    clickListener.onCardClick(cardInfo);
                }
            });
        }
    }
}
