/*
 * Lists return-card reasons as single-choice rows, each with a description and a check box.
 * selectedPosition holds the chosen row, or -1 for none. Tapping a row selects it, or clears it if
 * it was already selected. It then updates every tracked check box and passes the chosen reason,
 * or null after clearing, to OnBtnClickListener. Each view holder adds its check box to
 * checkedBoxes when created, so a change can uncheck the others without rebinding.
 */
package com.miui.dalmedor.ui;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ReturnCardReasonResponseInfo;

import java.util.HashSet;
import java.util.Iterator;

import list.BaseListAdapter;

public class ReturnCardReasonAdapter
        extends BaseListAdapter<ReturnCardReasonResponseInfo.ReturnCardReasonInfo> {
    /**
     * Holds every check box created by a holder. The set only grows, and updateCheckedState walks
     * all of it.
     */
    private final HashSet<CheckBox> checkedBoxes = new HashSet<>();
    private ReturnCardReasonAdapter.OnBtnClickListener onBtnClickListener;
    /**
     * -1 means no reason is selected.
     */
    private int selectedPosition = -1;

    public ReturnCardReasonAdapter() {
        super(false);
    }

    /**
     * Static accessors let the inner view holder reach the adapter's private fields; each only
     * reads or assigns its field.
     */
    static HashSet getCheckedBoxes(ReturnCardReasonAdapter returnCardReasonAdapter) {
        return returnCardReasonAdapter.checkedBoxes;
    }

    static ReturnCardReasonAdapter.OnBtnClickListener getOnBtnClickListener(ReturnCardReasonAdapter returnCardReasonAdapter) {
        return returnCardReasonAdapter.onBtnClickListener;
    }

    static int getSelectedPosition(ReturnCardReasonAdapter returnCardReasonAdapter) {
        return returnCardReasonAdapter.selectedPosition;
    }

    static void setSelectedPosition(ReturnCardReasonAdapter returnCardReasonAdapter, int n) {
        returnCardReasonAdapter.selectedPosition = n;
    }

    @Override
    protected View getEmptyView2() {
        return null;
    }

    @Override
    protected BaseListAdapter.BaseViewHolder<ReturnCardReasonResponseInfo.ReturnCardReasonInfo> createViewHolder(int n, ViewGroup viewGroup) {
        return new ReasonViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.return_card_reason_item, viewGroup, false));
    }

    @Override
    protected int getItemType(ReturnCardReasonResponseInfo.ReturnCardReasonInfo ReturnCardReasonInfo) {
        return 0;
    }

    public void setOnBtnClickListener(ReturnCardReasonAdapter.OnBtnClickListener OnBtnClickListener) {
        this.onBtnClickListener = OnBtnClickListener;
    }

    class ReasonViewHolder
            extends BaseListAdapter.BaseViewHolder<ReturnCardReasonResponseInfo.ReturnCardReasonInfo> {
        private final CheckBox checkBox;
        private final TextView descriptionView;

        public ReasonViewHolder(@NonNull View view) {
            super(view);
            this.descriptionView = (TextView)view.findViewById(R.id.tv_agreement);
            this.checkBox = (CheckBox)view.findViewById(R.id.cb_agreement);
            ReturnCardReasonAdapter.getCheckedBoxes(ReturnCardReasonAdapter.this).add(this.checkBox);
        }

        // Clicking the selected reason again clears the selection
        private void onItemClick(int n, ReturnCardReasonResponseInfo.ReturnCardReasonInfo returnCardReasonInfo, View view) {
            if (ReturnCardReasonAdapter.getSelectedPosition(ReturnCardReasonAdapter.this) == n) {
                ReturnCardReasonAdapter.setSelectedPosition(ReturnCardReasonAdapter.this, -1);
                // Setting the reason to null makes the listener receive null when the selection is
                // cleared.
                returnCardReasonInfo = null;
            } else {
                ReturnCardReasonAdapter.setSelectedPosition(ReturnCardReasonAdapter.this, n);
            }
            // Passes this row's box only if the row is now selected, so clearing the selection
            // unchecks every box.
            this.updateCheckedState(ReturnCardReasonAdapter.getSelectedPosition(ReturnCardReasonAdapter.this) == n ? this.checkBox : null);
            if (ReturnCardReasonAdapter.getOnBtnClickListener(ReturnCardReasonAdapter.this) != null) {
                ReturnCardReasonAdapter.getOnBtnClickListener(ReturnCardReasonAdapter.this).onBtnClick(returnCardReasonInfo);
            }
        }

        private void updateCheckedState(CheckBox checkBox) {
            Iterator iterator = ReturnCardReasonAdapter.getCheckedBoxes(ReturnCardReasonAdapter.this).iterator();
            while (iterator.hasNext()) {
                CheckBox checkBox2 = (CheckBox)iterator.next();
                // Compares references, so exactly the passed box is checked, and a null argument
                // unchecks all of them.
                boolean bl = checkBox2 == checkBox;
                checkBox2.setChecked(bl);
            }
        }

        @Override
        @SuppressLint(value={"NotifyDataSetChanged"})
        public void bind(ReturnCardReasonResponseInfo.ReturnCardReasonInfo returnCardReasonInfo, int n) {
            this.descriptionView.setText(returnCardReasonInfo.getDesc());
            // Rebinding recomputes the checked state from selectedPosition, so a recycled holder
            // shows the state of its new row.
            this.checkBox.setChecked(ReturnCardReasonAdapter.getSelectedPosition(ReturnCardReasonAdapter.this) == n);
            // The listener captures this bind's position and item, and they stay fixed until the
            // holder is bound again.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReasonViewHolder.this.onItemClick(n, returnCardReasonInfo, view);
                }
            });
        }
    }

    public static interface OnBtnClickListener {
        public void onBtnClick(ReturnCardReasonResponseInfo.ReturnCardReasonInfo reasonInfo);

    }

}
