/*
 * Feeds a RecyclerView with MifareCardItemViewHolder rows from a list of CardInfo. Items are cast
 * to MifareCardInfo on bind and in getItem, so every item put in must be a MifareCardInfo. Row
 * clicks are forwarded to an optional OnItemClickListener with the bound position.
 */
package com.miui.tsmclient.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class MifareCardListAdapter extends RecyclerView.Adapter<MifareCardItemViewHolder> {
    private static final String TAG = "MifareCardListAdapter";
    private List<CardInfo> mItems = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;

    @Override
    public MifareCardItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MifareCardItemViewHolder holder = new MifareCardItemViewHolder(parent.getContext(), parent);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MifareCardItemViewHolder holder, final int position) {
        // The click listener captures the position passed to this bind and reports that value.
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(MifareCardListAdapter.this, v, position);
                }
            }
        });

        holder.setCardInfo((MifareCardInfo) mItems.get(position));
        LogUtils.v(TAG + " bind view holder for position: " + position + " object: " + holder);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Copies the given items into the adapter's own list and redraws every row.
     */
    public void updataDatas(List<CardInfo> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Removes the first item equal to item; with no match the list is unchanged, but the rows are
     * still refreshed.
     */
    public void removeData(MifareCardInfo item) {
        mItems.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions, whether negative or at least the size, return null instead of
     * throwing.
     */
    public MifareCardInfo getItem(int pos) {
        if (pos >= 0 && pos < mItems.size()) {
            return (MifareCardInfo) mItems.get(pos);
        }

        return null;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.mOnItemClickListener = l;
    }

    public interface OnItemClickListener {
        void onItemClick(MifareCardListAdapter adapter, View v, int pos);
    }
}
