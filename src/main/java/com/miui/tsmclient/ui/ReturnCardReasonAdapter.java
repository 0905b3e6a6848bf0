/*
 * Lists return reasons as single-choice rows, each a checkbox beside a description, and tracks one
 * selected position. A tap on an unselected row selects it and passes its reason to the optional
 * listener. A tap on the selected row clears the selection and passes null, so the listener sees
 * null whenever nothing is chosen.
 */
package com.miui.tsmclient.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.ReturnCardReasonResponseInfo.ReturnCardReasonInfo;

import java.util.List;

public class ReturnCardReasonAdapter extends ArrayAdapter<ReturnCardReasonInfo> {

    /**
     * Position of the checked row, or -1 when none is checked; setData leaves it unchanged.
     */
    private int mSelectedPosition = -1;

    public ReturnCardReasonAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, final ReturnCardReasonInfo data, final ViewGroup container) {
        return LayoutInflater.from(mContext)
                .inflate(R.layout.return_card_reason_item, container, false);
    }

    @Override
    public void bindData(View view, final int position, final ReturnCardReasonInfo data) {
        final CheckBox checkBox = view.findViewById(R.id.cb_agreement);
        final TextView textView = view.findViewById(R.id.tv_agreement);
        // The checked state is recomputed from mSelectedPosition on every bind, so a reused row
        // view never keeps an old check.
        checkBox.setChecked(mSelectedPosition == position);
        textView.setText(data.getDesc());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReturnCardReasonInfo info = null;
                // Tapping the selected item again clears the selection
                if (mSelectedPosition == position) {
                    mSelectedPosition = -1;
                } else {
                    mSelectedPosition = position;
                    info = data;
                }
                // Rebinds every row so the previously checked row loses its check.
                notifyDataSetChanged();
                if (mOnBtnClickListener != null) {
                    // info is null here when the tap cleared the selection.
                    mOnBtnClickListener.onClick(info);
                }
            }
        });
    }

    public void setData(List<ReturnCardReasonInfo> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void setOnBtnClickListener(OnBtnClickListener onBtnClickListener) {
        mOnBtnClickListener = onBtnClickListener;
    }

    private OnBtnClickListener mOnBtnClickListener;

    public interface OnBtnClickListener {
        void onClick(ReturnCardReasonInfo info);
    }
}
