/*
 * Single-choice grid of recharge fee amounts shown as checkboxes. Every holder adds its checkbox
 * to a shared set, so a tap can uncheck all the others while checking its own. selectedPosition
 * remembers the choice, so rebinding a recycled row restores its checked state. Taps are reported
 * through the listener given at construction.
 */
package com.miui.dalmedor.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DeductFeeInfo;

import java.util.HashSet;

import list.BaseListAdapter;

public class DeductFeeAdapter extends BaseListAdapter<DeductFeeInfo> {
    /**
     * Grows with every holder created and is never pruned, so it also holds checkboxes of holders
     * that are off screen.
     */
    private final HashSet<CheckBox> checkBoxes = new HashSet<>();
    private final OnItemSelectedListener listener;
    /**
     * -1 means nothing is selected, so no row binds as checked.
     */
    private int selectedPosition = -1;

    class CheckBoxViewHolder extends BaseListAdapter.BaseViewHolder<DeductFeeInfo> {
        private final CheckBox checkBox;
        private final ImageView markIcon;

        public CheckBoxViewHolder(@NonNull View v) {
            super(v);
            checkBox = v.findViewById(R.id.nextpay_recharge_fee);
            checkBoxes.add(checkBox);
            markIcon = v.findViewById(R.id.nextpay_recharge_grid_item_mark_iv);
        }

        private void selectItem(int j, DeductFeeInfo entry, View v) {
            // With a null listener a tap changes nothing, not even the checkbox states.
            if (listener != null) {
                for (CheckBox checkBox : checkBoxes) {
                    checkBox.setChecked(checkBox == this.checkBox);
                }
                selectedPosition = j;
                listener.onItemSelected(entry, j);
            }
        }

        @Override
        public void bind(DeductFeeInfo item, int position) {
            checkBox.setChecked(selectedPosition == position);
            // Integer division drops the remainder, so a fee of 1050 shows as "10".
            checkBox.setText(String.valueOf(item.getRechargeFee() / 100));
            markIcon.setVisibility(View.GONE);

            itemView.setOnClickListener(v -> {
                selectItem(position, item, v);
            });
        }
    }

    public DeductFeeAdapter(OnItemSelectedListener listener) {
        super(false);
        this.listener = listener;
    }

    @Override
    protected int getItemType(DeductFeeInfo item) {
        // A single view type is used for all items.
        return 0;
    }

    @Override
    protected View getEmptyView2() {
        return null;
    }

    @Override
    protected BaseViewHolder<DeductFeeInfo> createViewHolder(int viewType, ViewGroup parent) {
        return new CheckBoxViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.nextpay_issue_recharge_grid_item, parent, false));
    }

    public void resetSelection() {
        // Selects the first item rather than clearing to -1. Nothing is redrawn here, so rows show
        // the change only when they are bound again.
        selectedPosition = 0;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(DeductFeeInfo info, int position);
    }
}
