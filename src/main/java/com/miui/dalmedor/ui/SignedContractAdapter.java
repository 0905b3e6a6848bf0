/*
 * Lists signed contracts in a RecyclerView, one row per contract, with its merchant name. Rows
 * being cancelled show a cancelling label, hide the arrow and ignore taps. All other rows forward
 * taps to the listener. setContracts replaces the whole list and redraws it, and null input is
 * ignored.
 */
package com.miui.dalmedor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.SignedContractInfo;
import com.miui.dalmedor.ui.widget.DataListAdapter;

import java.util.List;

public class SignedContractAdapter extends DataListAdapter<SignedContractInfo> {
    private final Context context;
    private OnItemClickListener itemClickListener;

    /**
     * Starts with no data; the items field is filled only by setContracts.
     */
    public SignedContractAdapter(Context context) {
        super(null);
        this.context = context;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setContracts(List<SignedContractInfo> contracts) {
        // A null list keeps the previous rows; any other list replaces them and redraws
        // everything, since no diff is computed.
        if (contracts != null) {
            this.items = contracts;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        ((SignedContractViewHolder) viewHolder).bind(context, items.get(position), itemClickListener);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        return new SignedContractViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.auto_recharge_manager_item_view, viewGroup, false));
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(SignedContractInfo item);
    }

    public static class SignedContractViewHolder extends RecyclerView.ViewHolder {
        private final TextView merchantNameView;
        private final TextView valueView;
        private final View rowView;
        private final View arrowView;

        public SignedContractViewHolder(@NonNull View view) {
            super(view);
            merchantNameView = view.findViewById(R.id.merchant_name);
            valueView = view.findViewById(R.id.right_value);
            rowView = view.findViewById(R.id.list_item_rl);
            arrowView = view.findViewById(R.id.right_arrow);
        }

        private static void onRowClick(OnItemClickListener listener, SignedContractInfo item, View view) {
            listener.onItemClick(item);
        }

        /**
         * Both branches set the label, the click listener and the arrow, because holders are
         * recycled; otherwise a reused row would keep a cancelling row's dead click or hidden
         * arrow.
         */
        public void bind(Context context, SignedContractInfo item, OnItemClickListener listener) {
            merchantNameView.setText(item.getMerchantName());
            if (item.isCancelling()) {
                valueView.setText(context.getResources().getString(R.string.auto_recharge_deduct_cancelling));
                rowView.setOnClickListener(null);
                // INVISIBLE keeps the arrow's space, so row layout matches rows that still show
                // it.
                arrowView.setVisibility(View.INVISIBLE);
            } else {
                arrowView.setVisibility(View.VISIBLE);
                valueView.setText("");
                rowView.setOnClickListener(view -> onRowClick(listener, item, view));
            }
        }
    }
}
