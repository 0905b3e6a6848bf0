/*
 * Abstract RecyclerView adapter over a list, where subclasses classify each item into a ViewType
 * and do the binding. getItemViewType passes NORMAL items to the superclass value and turns other
 * kinds into their enum ordinal. onCreateViewHolder inflates the value-row or category layout for
 * those ordinals and returns null for any other type.
 */
package transit.cards.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.widget.DataListAdapter;

import java.util.List;

public abstract class CardItemAdapter<T> extends DataListAdapter<T> {
    public enum ViewType {
        VIEW_TYPE_NORMAL,
        CARD_VALUE,
        CATEGORY // category title
    }

    protected abstract ViewType getViewType(T item, int position);
    protected abstract void onBindItem(RecyclerView.ViewHolder holder, int position);

    public CardItemAdapter(List<T> items) {
        super(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types are compared by ordinal, CARD_VALUE being 1 and CATEGORY 2, and the same int
        // goes to CardViewHolder so it knows which child views to look up.
        if (viewType == ViewType.CARD_VALUE.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_transit_cards_recycler_view_item_value, parent, false);
            return new CardViewHolder(view, viewType);
        }else if (viewType == ViewType.CATEGORY.ordinal()){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_transit_cards_recycler_view_category, parent, false);
            return new CardViewHolder(view, viewType);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindItem(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        T item = this.items.get(position);
        if (getViewType(item, position) == ViewType.VIEW_TYPE_NORMAL){
            return super.getItemViewType(position);
        } else {
            return getViewType(item, position).ordinal();
        }
    }
}
