package com.miui.dalmedor.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a list of items: a row is made by newView when no recycled one is handed
 * in, and filled by bindData each time it is shown. updateData replaces the items.
 */
public abstract class ArrayAdapter<T> extends BaseAdapter {
    protected final Context mContext;
    protected final List<T> mData = new ArrayList<>();

    public ArrayAdapter(Context context) {
        mContext = context;
    }

    public void updateData(List<T> data) {
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        View view = convertView != null ? convertView : newView(mContext, item, parent);
        bindData(view, position, item);
        return view;
    }

    public abstract View newView(Context context, T data, ViewGroup parent);

    public abstract void bindData(View view, int position, T data);
}
