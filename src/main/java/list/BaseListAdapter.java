/*
 * Base RecyclerView adapter that keeps its rows in a list, asks subclasses for a view type per
 * item through getItemType, and can show one placeholder row when the list is empty. With
 * supportEmptyView set, getItemCount reports 1 for an empty list, getItemViewType returns -1 for
 * that out-of-range position, and onCreateViewHolder builds an EmptyViewHolder from getEmptyView2.
 * Every other row gets its holder from createViewHolder, and the holder binds its own item. Type
 * -1 is reserved for the placeholder, so subclasses may not return it.
 */
package list;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.ui.widget.DataListAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends DataListAdapter<T> {
    private final boolean supportEmptyView;

    public BaseListAdapter(boolean supportEmptyView) {
        // If the superclass leaves items null, an empty list is created here so the later size
        // checks never see null.
        super(null);
        if (items == null) {
            items = new ArrayList<>();
        }
        this.supportEmptyView = supportEmptyView;
    }

    private boolean isOutOfRange(int index) {
        // Valid indices run from 0 to size-1. With an empty list every index, including 0, is out
        // of range.
        return index < 0 || index > items.size() - 1;
    }

    @SuppressWarnings({"SameReturnValue", "WeakerAccess"})
    protected int getItemType(T bean) {
        return 0;
    }

    /**
     * Must be overridden when supportEmptyView is true, returning a view with no parent, or
     * onCreateViewHolder throws on the placeholder row.
     */
    protected View getEmptyView2() {
        return null;
    }

    public T getItem(int index) {
        if (isOutOfRange(index)) {
            return null;
        }
        return items.get(index);
    }

    @NonNull
    @Override
    public final BaseViewHolder<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (supportEmptyView && viewType == -1) {
            View view = getEmptyView2();
            if (view == null) {
                throw new IllegalStateException("if supportEmptyView is set to true, you must override getEmptyView() and return a view without view parent which will be shown when list have no data");
            }
            view.setVisibility(View.VISIBLE);
            //noinspection unchecked
            return new EmptyViewHolder(view);
        }
        return createViewHolder(viewType, parent);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<T> list) {
        // A null list leaves the current items untouched, while an empty list clears them.
        if (list == null) {
            return;
        }
        items.clear();
        items.addAll(list);
        refresh();
    }

    public void setItem(int position, T data) {
        // An out-of-range position is ignored silently, and no change is notified.
        if (isOutOfRange(position)) {
            return;
        }
        items.set(position, data);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        if (supportEmptyView) {
            // An empty list reports 1 so the placeholder row gets laid out; 3 items report 3.
            return items.size() == 0 ? 1 : items.size();
        }
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isOutOfRange(position)) {
            // Position 0 of an empty list lands here, which is how the placeholder row gets type
            // -1.
            return -1;
        }
        int itemType = getItemType(items.get(position));
        if (itemType == -1) {
            throw new IllegalArgumentException("descendants can't define an item type which is equals to -1!");
        }
        return itemType;
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The placeholder row is out of range, so nothing is bound to it and the EmptyViewHolder
        // keeps its view as is.
        if (isOutOfRange(position)) {
            return;
        }
        ((BaseViewHolder<T>) holder).bind(items.get(position), position);
    }

    protected abstract BaseViewHolder<T> createViewHolder(int viewType, ViewGroup parent);

    private static final class EmptyViewHolder<T> extends BaseViewHolder<T> {
        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bind(T bean, int position) {
        }
    }

    public static abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

        public BaseViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public abstract void bind(T bean, int position);
    }
}
