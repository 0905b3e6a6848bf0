/*
 * Shows recharge fee choices as a grid of check boxes with at most one selected at a time. The
 * selected position is kept in selectedIndex, and every check box created is also kept in
 * selectedBoxes. When a fee is clicked, every tracked box is unchecked except the clicked one, and
 * the listener is told the fee and its position. bind sets the checked state from selectedIndex
 * again, so reused holders stay consistent with the selection.
 */
package com.miui.dalmedor.ui;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.FeeInfo;

import java.util.HashSet;

import list.BaseListAdapter;

public class RechargeFeeAdapter extends BaseListAdapter<FeeInfo> {
    private final OnFeeSelectedListener listener;
    /**
     * Holds the check box of every holder ever created, so one click can clear the other boxes on
     * screen.
     */
    private final HashSet<CheckBox> selectedBoxes = new HashSet<>();
    private boolean firstBind = true;
    private String rechargeCustomText;
    private String couponFormat;
    private String recommendFormat;
    /**
     * -1 means nothing is selected. refreshSelectedItem depends on this holding a real position.
     */
    private int selectedIndex = -1;

    public RechargeFeeAdapter(OnFeeSelectedListener listener) {
        super(false);
        this.listener = listener;
    }

    @Override
    protected View getEmptyView2() {
        return null;
    }

    @Override
    protected BaseViewHolder<FeeInfo> createViewHolder(int viewType, ViewGroup viewGroup) {
        BaseViewHolder<FeeInfo> baseViewHolder;
        // Label and format strings are read from resources once, when the first holder is created,
        // and reused by every bind.
        if (firstBind) {
            firstBind = false;
            Resources res = viewGroup.getResources();
            rechargeCustomText = res.getString(R.string.nextpay_card_issue_recharge_item_custom);
            couponFormat = res.getString(R.string.nextpay_card_fee_coupon_content);
            recommendFormat = res.getString(R.string.nextpay_card_fee_recommend_content);
        }
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.nextpay_issue_recharge_grid_item,
                viewGroup, false);
        baseViewHolder = new FeeViewHolder(view);
        return baseViewHolder;
    }

    @Override
    protected int getItemType(FeeInfo feeInfo) {
        return 0;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Replaces the item at the current selection. Only call it after a fee has been selected or
     * setSelectedIndex has been called.
     */
    public void refreshSelectedItem(FeeInfo feeInfo) {
        setItem(selectedIndex, feeInfo);
    }

    public interface OnFeeSelectedListener {
        void onFeeSelected(FeeInfo info, int position);
    }

    class FeeViewHolder extends BaseViewHolder<FeeInfo> {
        private final CheckBox checkBox;
        private final ImageView markView;

        public FeeViewHolder(@NonNull View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.nextpay_recharge_fee);
            selectedBoxes.add(checkBox);

            markView = itemView.findViewById(R.id.nextpay_recharge_grid_item_mark_iv);
        }

        /**
         * With no listener the click does nothing, so neither the check marks nor selectedIndex
         * change.
         */
        private void onFeeClick(int position, FeeInfo feeInfo, View view) {
            if (listener == null) {
                return;
            }

            for (CheckBox cb : selectedBoxes) {
                cb.setChecked(cb == checkBox);
            }
            selectedIndex = position;

            listener.onFeeSelected(feeInfo, position);
        }

        @Override
        public void bind(final FeeInfo feeInfo, final int position) {
            checkBox.setChecked(selectedIndex == position);

            String feeText = feeInfo.getRechargeFeeYuan();
            // A custom fee shows its amount only once the amount is valid. Until then it shows the
            // custom-amount label.
            if (feeInfo.isCustomFee()) {
                if (feeInfo.isValidRechargeFee()) {
                    checkBox.setText(feeText);
                } else {
                    checkBox.setText(rechargeCustomText);
                }
            } else {
                checkBox.setText(feeText);
            }

            // Recommend takes priority over coupon: a fee with both shows only the recommend mark
            // and description. The description puts the fee text into the matching format string.
            if (feeInfo.isRecommend()) {
                markView.setVisibility(View.VISIBLE);
                markView.setImageResource(R.drawable.icon_recommend);
                itemView.setContentDescription(String.format(recommendFormat, feeText));
            } else if (feeInfo.hasCoupon()) {
                markView.setVisibility(View.VISIBLE);
                markView.setImageResource(R.drawable.icon_coupon);
                itemView.setContentDescription(String.format(couponFormat, feeText));
            } else {
                // Clears the mark and description so a reused holder does not keep the previous
                // fee's badge.
                markView.setVisibility(View.GONE);
                itemView.setContentDescription(null);
            }

            itemView.setOnClickListener((View v) -> onFeeClick(position, feeInfo, v));
        }
    }
}
