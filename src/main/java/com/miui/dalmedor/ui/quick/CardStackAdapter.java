package com.miui.dalmedor.ui.quick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ui.widget.SlideView;
import com.miui.tsmclient.ui.quick.CardItem;

import java.util.List;

/**
 * Supplies the card views of a CardStackLayout, one SlideView per card, and passes the stack's
 * movements on to the page as DefaultCardChangedListener calls.
 */
public class CardStackAdapter extends BaseAdapter {
    private final Context context;
    private final List<CardItem> cards;
    private DefaultCardChangedListener defaultCardChangedListener;
    private CardUpdateListener cardUpdateListener;

    /**
     * Told when one card's data changed, so its view can be bound again in place.
     */
    public interface CardUpdateListener {
        void onCardUpdated(int position);
    }

    /**
     * How the stack moved: the chosen card changed, the cards collapsed, spread out, popped up or
     * were first shown.
     */
    public interface DefaultCardChangedListener {
        void onCardsCollapsed();

        void onCardsDisplayed();

        void onCardsExpanded();

        void onCardsPoppedUp();

        void onDefaultCardChanged(int selectedPosition);
    }

    public CardStackAdapter(Context context, List<CardItem> cards) {
        this.context = context;
        this.cards = cards;
    }

    public void setDefaultCardChangedListener(DefaultCardChangedListener listener) {
        this.defaultCardChangedListener = listener;
    }

    public void setDateItemObserver(CardUpdateListener listener) {
        this.cardUpdateListener = listener;
    }

    /**
     * Binds the card at position again in its current view.
     */
    public void notifyCardUpdated(int position) {
        if (cardUpdateListener != null) {
            cardUpdateListener.onCardUpdated(position);
        }
    }

    @Override
    public int getCount() {
        return cards == null ? 0 : cards.size();
    }

    @Override
    public CardItem getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own type, so the stack hands every card its own view back when it is
     * rebuilt.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return Math.max(1, getCount());
    }

    /**
     * The position of the card, or -1 when the stack does not hold it.
     */
    public int getCardPosition(CardInfo cardInfo) {
        for (int i = 0; i < getCount(); i++) {
            CardItem item = cards.get(i);
            if (item != null && item.getCardInfo() != null && item.getCardInfo().equals(cardInfo)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SlideView cardView = convertView instanceof SlideView ? (SlideView) convertView
                : (SlideView) LayoutInflater.from(context).inflate(R.layout.card_view_item, parent, false);
        CardInfo cardInfo = getItem(position).getCardInfo();
        if (cardInfo != null) {
            cardView.bindCardInfo(cardInfo);
        }
        return cardView;
    }

    public void onCardsCollapsed() {
        if (defaultCardChangedListener != null) {
            defaultCardChangedListener.onCardsCollapsed();
        }
    }

    public void onCardsDisplayed() {
        if (defaultCardChangedListener != null) {
            defaultCardChangedListener.onCardsDisplayed();
        }
    }

    public void onCardsExpanded() {
        if (defaultCardChangedListener != null) {
            defaultCardChangedListener.onCardsExpanded();
        }
    }

    public void onCardsPoppedUp() {
        if (defaultCardChangedListener != null) {
            defaultCardChangedListener.onCardsPoppedUp();
        }
    }

    public void onDefaultCardChanged(int selectedPosition) {
        if (defaultCardChangedListener != null) {
            defaultCardChangedListener.onDefaultCardChanged(selectedPosition);
        }
    }
}
