/*
 * Adapter for a RecyclerView of card faces whose item views come from a CardDetailViewPreloader
 * through getFirstView() instead of being inflated here, so setViewProvider must be called before
 * setCards or before any holder is created. setCards keeps the caller's list and tops up the
 * preloaded-view pool to the card count. It may move the card matching the saved selected aid to
 * the front, then refreshes. getPreloadedView and CardViewHolder.bind load the personal card face,
 * or else the issued-list HD background, with a default drawable on error. Every pooled and
 * created view is kept so applyMarginsToAll can reach it.
 */
package com.miui.dalmedor.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardUIInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.util.CardDetailViewPreloader;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.SanitizedUrl;
import com.miui.dalmedor.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.CardViewHolder> {
    // we give viewProvider to fetch preloaded view.
    // and store it locally to apply margin after all views is created.
    private CardDetailViewPreloader viewProvider;
    private List<View> preloadedViews;
    private final HashSet<View> createdViews = new HashSet<>();

    private List<CardInfo> cards;
    private Context context;

    private OnItemClickListener itemClickListener;

    public CardListAdapter(Context context) {
        this.context = context;
    }

    private void applyItemMargin(View view) {
        ViewUtils.setMarginHorizontal(view.findViewById(R.id.issued_trans_card_list_item_layout), R.dimen.item_card_margin_horizontal);
    }

    /**
     * Returns the pooled view at position with its margin, image and content description
     * refreshed. setCards must have run first, and position must be below the pool size, which
     * setCards keeps at least equal to the card count. The chosen URL is also stored under
     * image_url_tag.
     */
    public View getPreloadedView(int position) {
        View view = preloadedViews.get(position);
        applyItemMargin(view);

        // reset image
        ImageView image = (ImageView)view.findViewById(R.id.background);
        CardInfo card = cards.get(position);
        CardUIInfo ui = card.mCardUIInfo;
        if (ui != null) {
            String imageUrl = ui.mPersonalCardFace;
            if (TextUtils.isEmpty(imageUrl)) {
                imageUrl = card.mCardUIInfo.mCardIssuedListBgHdUrl;
            }
            if (!TextUtils.isEmpty(imageUrl)) {
                Glide.with(context).load(SanitizedUrl.create(imageUrl)).error(R.drawable.ic_transport_default).into(image);
                view.setTag(R.id.image_url_tag, imageUrl);
            }
        }

        view.setContentDescription(card.mCardName);
        return view;
    }

    @Override
    public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
        holder.bind(context, cards.get(position));
    }

    /**
     * parent and viewType are ignored. Each holder takes a fresh view from the provider, and
     * recording it in createdViews lets applyMarginsToAll re-apply its margin later.
     */
    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = viewProvider.getFirstView();
        applyItemMargin(view);
        createdViews.add(view);
        CardViewHolder cardViewHolder = new CardViewHolder(view);
        cardViewHolder.setOnItemClickListener(itemClickListener);
        return cardViewHolder;
    }


    public void setViewProvider(CardDetailViewPreloader viewProvider) {
        this.viewProvider = viewProvider;
    }

    public void setCards(List<CardInfo> cards) {
        this.cards = cards;

        if (preloadedViews == null) {
            preloadedViews = new ArrayList<>();
        }
        // The pool only grows: with 3 views already pooled and 5 cards, 2 more are fetched, and
        // dropping to 2 cards later still keeps all 5.
        for (int i = preloadedViews.size(); i < getItemCount(); i++) {
            preloadedViews.add(viewProvider.getFirstView());
        }

        // if the first card has uncompleted business, just update
        if (!this.cards.isEmpty() && ((PayableCardInfo) this.cards.get(0)).isHasUncompletedBusiness()) {
            // When the first card has uncompleted business, the order is left as given and the
            // selected-aid sort is skipped.
            notifyDataSetChanged();
            return;
        }

        // sort cards according to previous selected aid
        String selectedAid = PreferenceUtils.getSelectedAid(context);
        // With no saved aid nothing is reordered. Otherwise the first matching card moves to the
        // front, so [A, B, C] with C's aid becomes [C, A, B]. Because this is the caller's own
        // list, they see the new order too.
        if (!TextUtils.isEmpty(selectedAid)) {
            for (CardInfo cardInfo: this.cards) {
                if (TextUtils.equals(cardInfo.mAid, selectedAid)) {
                    // Returning straight after the remove and add stops the for-each loop from
                    // going on over a list it has just changed.
                    this.cards.remove(cardInfo);
                    this.cards.add(0, cardInfo);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
        notifyDataSetChanged();
    }

    // re-apply the horizontal margin to all preloaded and created views
    public void applyMarginsToAll() {
        if (!CollectionUtils.isListEmpty(preloadedViews)) {
            for (View view: preloadedViews) {
                applyItemMargin(view);
            }
        }

        for (View view: createdViews) {
            applyItemMargin(view);
        }
    }

    @Override
    public int getItemCount() {
        return cards == null ? 0 : cards.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a card's id changes when setCards moves it to the front.
        return position;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder {
        private OnItemClickListener clickListener;

        private ImageView backgroundImage;

        public CardViewHolder(View itemView) {
            super(itemView);
            backgroundImage = itemView.findViewById(R.id.background);
        }

        /**
         * Uses the same image fallback as getPreloadedView, but here the URL goes into the view's
         * default tag, not the keyed one.
         */
        public void bind(Context context, CardInfo card) {
            CardUIInfo ui = card.mCardUIInfo;
            if (ui != null) {
                String imageUrl = ui.mPersonalCardFace;
                if (TextUtils.isEmpty(imageUrl)) {
                    imageUrl = card.mCardUIInfo.mCardIssuedListBgHdUrl;
                }
                if (!TextUtils.isEmpty(imageUrl)) {
                    Glide.with(context).load(SanitizedUrl.create(imageUrl)).error(R.drawable.ic_transport_default).into(backgroundImage);
                    itemView.setTag(imageUrl);
                }
            }

            // The position is looked up when the click happens, not at bind time, so it follows
            // the holder's current adapter position.
            itemView.setOnClickListener(v -> {
                onItemClicked(v);
            });
            itemView.setContentDescription(card.mCardName);
        }

        private void onItemClicked(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(getAbsoluteAdapterPosition());
            }
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.clickListener = listener;
        }
    }
}
