/*
 * Hands out pre-fetched item views from a CardDetailViewPreloader instead of inflating them, for a
 * list of bank cards. setBankCards stores the cards and tops up cachedViews from the preloader,
 * while onCreateViewHolder takes further views from it and records them in attachedViews.
 * getItemView serves one cached view per position, reset and bound, outside the RecyclerView path.
 * recycleAllViews resets both groups, so every view handed out can be cleared in one call.
 */
package com.miui.tsmclient.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.tsmclient.ui.widget.MiPayCardItemView;
import com.miui.dalmedor.util.CardDetailViewPreloader;
import com.miui.dalmedor.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Item views come from CardDetailViewPreloader instead of being inflated. Each handed-out view is
 * tracked so recycleAllViews can reset it.
 */
public class MiPayCardListAdapter extends RecyclerView.Adapter<MiPayCardListAdapter.CardViewHolder> {
    private Context context;
    private CardDetailViewPreloader itemViewFactory;
    private List<BankCardInfo> bankCards;
    private OnItemClickListener itemClickListener;
    /**
     * Views pre-fetched in setBankCards, one per card position; the list only grows, so after a
     * shorter card list is set it can hold more views than there are cards.
     */
    private List<View> cachedViews;
    /**
     * Every view given to a ViewHolder; as a set, a view handed out twice is stored once, and
     * recycleAllViews resets these along with cachedViews.
     */
    private final HashSet<View> attachedViews = new HashSet<>();

    public MiPayCardListAdapter(Context context) {
        this.context = context;
    }

    private void onItemClick(int position, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(position);
        }
    }

    /**
     * Needs setBankCards to have built cachedViews with at least position + 1 entries, or the
     * lookup throws. The view is reset before binding, and when bankCards is empty it comes back
     * reset but unbound.
     */
    public View getItemView(int position) {
        View view;
        view = cachedViews.get(position);
        recycleView(view);
        if (view instanceof MiPayCardItemView) {
            if (!CollectionUtils.isListEmpty(bankCards)) {
                ((MiPayCardItemView) view).bind(bankCards.get(position));
            }
        }

        return view;
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        // The click lambda captures the position passed to this bind, and that value is what the
        // listener receives.
        holder.bind(this.bankCards.get(position));
        holder.itemView.setOnClickListener(view -> onItemClick(position, view));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @NonNull
    public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The preloader must be set through setItemViewFactory before the first holder is created;
        // each view is reset before use and recorded so recycleAllViews can reach it.
        View view = itemViewFactory.getFirstView();
        recycleView(view);
        attachedViews.add(view);
        return new CardViewHolder(view);
    }

    public void setItemViewFactory(CardDetailViewPreloader factory) {
        this.itemViewFactory = factory;
    }

    @Override
    public int getItemCount() {
        return this.bankCards == null ? 0 : this.bankCards.size();
    }

    /**
     * The list is stored as given, and cachedViews is topped up to at least one view per card: 3
     * cached views and 5 cards fetch 2 more, while 5 cached and 2 cards fetch none and remove
     * none.
     */
    public void setBankCards(List<BankCardInfo> cards) {
        this.bankCards = cards;
        if (cachedViews == null) {
            cachedViews = new ArrayList<>();
        }
        int viewSize = cachedViews.size();
        while (viewSize < getItemCount()) {
            final View itemView = itemViewFactory.getFirstView();
            cachedViews.add(itemView);
            viewSize++;
        }
        notifyDataSetChanged();
    }

    /**
     * Only MiPayCardItemView instances are reset; any other view passes through unchanged.
     */
    public void recycleView(View view) {
        if (view instanceof MiPayCardItemView) {
            ((MiPayCardItemView) view).recycle();
        }
    }

    public void recycleAllViews() {
        if (!CollectionUtils.isListEmpty(cachedViews)) {
            for (View view : cachedViews) {
                recycleView(view);
            }
        }

        for (View view : attachedViews) {
            recycleView(view);
        }
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder {

        public MiPayCardItemView cardView;

        public CardViewHolder(View itemView) {
            super(itemView);
            cardView = (MiPayCardItemView) itemView.findViewById(R.id.mi_pay_card_list_iv_area);
        }

        public void bind(BankCardInfo card) {
            cardView.bind(card);
        }
    }
}
