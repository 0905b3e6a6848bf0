/*
 * Base RecyclerView adapter over a list held by reference. Every row uses view type 0, a null list
 * counts as zero items, and refresh calls notifyDataSetChanged and then onDataChanged.
 */
package com.miui.dalmedor.ui.widget;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import recycler.BaseRecyclerAdapter;

public abstract class DataListAdapter<T> extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {
    protected List<T> items;

    public DataListAdapter(List<T> items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onDetach() {
    }

    public void refresh() {
        notifyDataSetChanged();
        onDataChanged();
    }
}
