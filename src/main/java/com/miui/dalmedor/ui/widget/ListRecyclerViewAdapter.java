/*
 * Base RecyclerView adapter that keeps the caller's list and reports its size as the item count;
 * subclasses supply holder creation and binding.
 */
package com.miui.dalmedor.ui.widget;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class ListRecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected List<T> mList;

    public ListRecyclerViewAdapter(List<T> list) {
        mList = list;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mList == null ? 0 : mList.size();
    }
}
