/*
 * Adapter that shows one titled row per deduction channel, built from the deduct_channel_item_view
 * layout, and reports taps to a DeductChannelClickListener. The listener is captured when each row
 * is bound, so setItemClickListener should be called before items are set. Rows already bound keep
 * the listener they were given.
 */
package com.miui.dalmedor.ui;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DeductChannelInfo;
import com.miui.dalmedor.ui.widget.DataListAdapter;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.ui.widget.SingleLineItemView;

import java.util.List;

public class DeductChannelAdapter extends DataListAdapter<DeductChannelInfo> {
    private DeductChannelClickListener clickListener;

    public static class DeductChannelViewHolder extends RecyclerView.ViewHolder {
        SingleLineItemView channelItemView;

        public DeductChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            channelItemView = itemView.findViewById(R.id.channel_name);
        }

        /**
         * Each bind installs a fresh debounced listener tied to this row's channel, so recycled
         * views report the channel they currently show.
         */
        public void bind(DeductChannelInfo deductChannelInfo, DeductChannelClickListener deductChannelClickListener) {
            channelItemView.setTitle(deductChannelInfo.getTitle());
            channelItemView.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void onSafeClick(View view) {
                    deductChannelClickListener.onChannelClick(deductChannelInfo);
                }
            });
        }
    }

    public DeductChannelAdapter() {
        super(null);
    }

    @SuppressLint({"NotifyDataSetChanged"})
    public void setItems(List<DeductChannelInfo> items) {
        // A null list leaves the current items in place.
        if (items != null) {
            this.items = items;
            refresh();
        }
    }

    public void setItemClickListener(DeductChannelClickListener itemClickListener) {
        clickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        super.onBindViewHolder(holder, i);
        ((DeductChannelViewHolder) holder).bind(items.get(i), clickListener);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new DeductChannelViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.deduct_channel_item_view, viewGroup, false));
    }

    public interface DeductChannelClickListener {
        void onChannelClick(DeductChannelInfo deductChannelInfo);
    }
}
