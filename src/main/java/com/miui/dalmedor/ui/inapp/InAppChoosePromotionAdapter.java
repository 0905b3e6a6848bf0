/*
 * Lists the promotions of one MiPayPromotionList as checkbox rows whose selection is kept in that
 * list object, not in the adapter. updateData loads the rows and keeps the list. bindData checks
 * the row that matches getPromotionPosition and sets a click handler that moves the selection,
 * redraws and notifies the listener.
 */
package com.miui.dalmedor.ui.inapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.InAppPromotionData;
import com.miui.dalmedor.entity.MiPayPromotionList;
import com.miui.dalmedor.ui.ArrayAdapter;

public class InAppChoosePromotionAdapter extends ArrayAdapter<InAppPromotionData> {
    private MiPayPromotionList mMiPayPromotionList;
    private OnPromotionClickListener mOnItemClickListener;

    public interface OnPromotionClickListener {
        void onPromotionClick(int position);
    }

    public InAppChoosePromotionAdapter(Context context) {
        super(context);
    }

    public void setOnItemClickListener(OnPromotionClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Must run before any row is bound because bindData reads mMiPayPromotionList, and the list
     * must be non-null because its entries are read first.
     */
    public void updateData(MiPayPromotionList promotionList) {
        super.updateData(promotionList.getPromotionList());
        this.mMiPayPromotionList = promotionList;
    }

    @Override
    public void bindData(View view, final int position, InAppPromotionData data) {
        CheckBox promotionCheckbox = (CheckBox) view.findViewById(R.id.cb_agreement);
        TextView promotionTitle = (TextView) view.findViewById(R.id.tv_agreement);
        // Only the row equal to the stored position is checked, so one box at most shows as
        // checked.
        promotionCheckbox.setChecked(this.mMiPayPromotionList.getPromotionPosition() == position);
        promotionTitle.setText(data.getPromotionTitle());
        // A new listener is set on every bind, so a recycled row reports its current position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing a new row stores it in the shared list and rebinds all rows. Tapping
                // the already selected row changes nothing but still reaches the listener below.
                // For example, with selection 0, tapping row 2 calls setPromotion(2), redraws,
                // then calls onPromotionClick(2).
                if (InAppChoosePromotionAdapter.this.mMiPayPromotionList.getPromotionPosition() != position) {
                    InAppChoosePromotionAdapter.this.mMiPayPromotionList.setPromotion(position);
                    InAppChoosePromotionAdapter.this.notifyDataSetChanged();
                }
                if (InAppChoosePromotionAdapter.this.mOnItemClickListener != null) {
                    InAppChoosePromotionAdapter.this.mOnItemClickListener.onPromotionClick(position);
                }
            }
        });
    }

    @Override
    public View newView(Context context, InAppPromotionData data, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.nextpay_inapp_choose_promotion_item, parent, false);
    }
}
