/*
 * Base list adapter that lets a subclass mark single items as card rows or category headings, each
 * with its own layout and holder. getItemViewType asks the subclass's two-argument overload for
 * each item, turns the enum into an int view type, and onCreateViewHolder inflates the matching
 * layout for it. Binding is handed in full to the subclass's setViewHolder.
 */
package com.miui.dalmedor.ui.account;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.widget.ListRecyclerViewAdapter;

import java.util.List;

public abstract class BaseRecyclerViewAdapter<T> extends ListRecyclerViewAdapter<T> {

    /**
     * The ordinals of these values (0, 1, 2) are the int view types given to RecyclerView;
     * VIEW_TYPE_NORMAL is never sent as its ordinal but defers to the parent adapter's type.
     */
    public enum ITEM_VIEW_TYPE{
        VIEW_TYPE_NORMAL,
        CARD_VALUE,
        CATEGORY,
    }
    public BaseRecyclerViewAdapter(List<T> list) {
        super(list);
    }

    @Override
    public int getItemViewType(int position) {
        T value = mList.get(position);
        // The overload is called twice per position, so subclasses should return the same answer
        // for the same item each time.
        if (getItemViewType(value, position) == ITEM_VIEW_TYPE.VIEW_TYPE_NORMAL) {
            return super.getItemViewType(position);
        } else {
            return getItemViewType(value, position).ordinal();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than the CARD_VALUE or CATEGORY ordinals.
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == BaseRecyclerViewAdapter.ITEM_VIEW_TYPE.CARD_VALUE.ordinal())
            viewHolder = new AccountTransitCardsViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.account_transit_cards_recycler_view_item_value, parent, false),
                    viewType);
        else if (viewType == BaseRecyclerViewAdapter.ITEM_VIEW_TYPE.CATEGORY.ordinal())
            viewHolder = new AccountTransitCardsViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.account_transit_cards_recycler_view_category, parent, false),
                    viewType);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        setViewHolder(holder, position);
    }

    /**
     * Subclasses fill the holder from mList at the given position and must check which holder
     * fields are set for that row's type.
     */
    protected abstract void setViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * Default treats every item as normal; subclasses override it to pick CARD_VALUE or CATEGORY
     * for certain items.
     */
    protected ITEM_VIEW_TYPE getItemViewType(T value, int position) {
        return ITEM_VIEW_TYPE.VIEW_TYPE_NORMAL;
    }
}
