/*
 * Lists traffic-card problem entries as plain rows, each showing the entry's mContent text. A tap
 * on a row reports that entry to an optional listener.
 */
package com.miui.dalmedor.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ConfigInfo;

import list.BaseListAdapter;

public class TrafficCardProblemAdapter extends BaseListAdapter<ConfigInfo.TrafficCardProblemInfo> {
    private OnItemClickListener itemClickListener;

    public TrafficCardProblemAdapter() {
        super(false);
    }

    @Override
    protected int getItemType(ConfigInfo.TrafficCardProblemInfo data) {
        // Every entry maps to view type 0, so createViewHolder always builds a ProblemViewHolder.
        return 0;
    }

    @Override
    protected BaseViewHolder<ConfigInfo.TrafficCardProblemInfo> createViewHolder(int viewType, ViewGroup parent) {
        return new ProblemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.common_problem_item,
                parent, false));
    }

    class ProblemViewHolder extends BaseViewHolder<ConfigInfo.TrafficCardProblemInfo> {
        public ProblemViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * With no listener set, taps are ignored. The view argument is not used.
         */
        private void notifyItemClick(ConfigInfo.TrafficCardProblemInfo info, View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(info);
            }
        }

        @Override
        public void bind(ConfigInfo.TrafficCardProblemInfo data, int pos) {
            // Text is set only when the inflated root is itself a TextView. Otherwise the row
            // keeps its layout's content.
            if (itemView instanceof TextView) {
                ((TextView) itemView).setText(data.mContent);
            }
            // Replaced on every bind so the lambda captures the entry now bound rather than one
            // from before recycling.
            itemView.setOnClickListener(view -> notifyItemClick(data, view));
        }
    }

    @Override
    protected View getEmptyView2() {
        return null;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(ConfigInfo.TrafficCardProblemInfo item);
    }
}
