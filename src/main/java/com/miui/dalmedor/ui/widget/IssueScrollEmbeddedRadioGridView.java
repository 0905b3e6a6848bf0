/*
 * A grid that behaves like a radio group. It registers itself as its own item-click listener. Each
 * click restyles the previously selected cell's fee label as unselected and the clicked one as
 * selected, then forwards the click to an optional OnRadioItemClickListener. The clicked view is
 * remembered so that updateCustomFeeItemView can later rewrite that cell's text. The selected and
 * unselected backgrounds come from XML attributes, with drawable defaults.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.FeeInfo;

public class IssueScrollEmbeddedRadioGridView extends ScrollEmbeddedGridView implements AdapterView.OnItemClickListener {

    /**
     * Callers get clicks through this type, after the selection styling has been applied.
     */
    public interface OnRadioItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    private OnRadioItemClickListener mListener;
    private int mBgSelected;
    private int mBgUnselected;
    private View mCurrentSelectedItemView;
    /**
     * Starts at 0, matching the item view, which styles position 0 as selected when bound.
     */
    private int mCurrentSelectedPosition;

    public IssueScrollEmbeddedRadioGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public void setOnItemClickListener(OnRadioItemClickListener listener) {
        this.mListener = listener;
    }

    private void initView(Context context, AttributeSet attrs) {
        // Indices 0 and 1 are the first two attributes of the styleable, in declared order; a
        // missing attribute falls back to the given default drawable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IssueScrollEmbeddedRadioGridView);
        mBgSelected = a.getResourceId(0, R.drawable.nextpay_recharge_grid_item_bg_pressed);
        mBgUnselected = a.getResourceId(1, R.drawable.nextpay_recharge_grid_item_bg_default);
        a.recycle();

        // Resolves to the AdapterView overload, because this class implements
        // AdapterView.OnItemClickListener and not OnRadioItemClickListener, so clicks reach
        // onItemClick below.
        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mCurrentSelectedItemView = view;
        int previousSelectedPosition = mCurrentSelectedPosition;
        mCurrentSelectedPosition = position;
        // The stored position is used as a child index of parent to find the old cell.
        parent.getChildAt(previousSelectedPosition).findViewById(R.id.nextpay_recharge_fee).setBackgroundResource(mBgUnselected);
        ((TextView)(parent.getChildAt(previousSelectedPosition).findViewById(R.id.nextpay_recharge_fee))).setTextColor(getResources().getColor(R.color.nextpay_card_recharge_grid_item_tv_color_unselected, getContext().getTheme()));
        // Clicking the cell that is already selected unstyles it and then restyles it, so it stays
        // selected.
        view.findViewById(R.id.nextpay_recharge_fee).setBackgroundResource(mBgSelected);
        ((TextView)(view.findViewById(R.id.nextpay_recharge_fee))).setTextColor(getResources().getColor(R.color.nextpay_card_recharge_grid_item_tv_color_selected, getContext().getTheme()));
        if (mListener != null) {
            this.mListener.onItemClick(parent, view, position, id);
        }
    }

    /**
     * Rewrites only the text and text colour of the last clicked cell, not its background.
     */
    public void updateCustomFeeItemView(FeeInfo feeInfo) {
        if(feeInfo == null) {
            return;
        }
        if(!feeInfo.isCustomFee()) {
            return;
        }
        // Stays null until the first click, so calls made before any click change nothing.
        if(mCurrentSelectedItemView == null) {
            return;
        }

        TextView feeLabel = mCurrentSelectedItemView.findViewById(R.id.nextpay_recharge_fee);
        if(feeInfo.isValidRechargeFee()) {
            feeLabel.setText(getResources().getString(R.string.nextpay_card_recharge_issue_text, feeInfo.getRechargeFee() / 100));
        } else {
            feeLabel.setText(R.string.nextpay_card_issue_recharge_item_custom);
        }
        feeLabel.setTextColor(getResources().getColor(R.color.nextpay_card_recharge_grid_item_tv_color_selected, getContext().getTheme()));
    }
}
