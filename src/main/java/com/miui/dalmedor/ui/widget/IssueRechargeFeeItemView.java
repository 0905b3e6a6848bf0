/*
 * Renders one recharge-amount cell. Every constructor calls init, which inflates a layout holding
 * a fee label and a mark icon. updateView then fills the label from a FeeInfo, styles the cell as
 * selected or unselected by its position, and shows a recommend or coupon mark.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.FeeInfo;

public class IssueRechargeFeeItemView extends RelativeLayout {
    private ImageView mIvMark;
    private TextView mTvFee;

    public IssueRechargeFeeItemView(Context context) {
        super(context);
        init();
    }

    public IssueRechargeFeeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IssueRechargeFeeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public IssueRechargeFeeItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Must run before updateView, because it binds mTvFee and mIvMark from the inflated layout;
     * each constructor calls it once.
     */
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.nextpay_issue_recharge_grid_item, this);
        mTvFee = findViewById(R.id.nextpay_recharge_fee);
        mIvMark = findViewById(R.id.nextpay_recharge_grid_item_mark_iv);
    }

    public void updateView(FeeInfo info, int position) {
        // A custom fee shows its amount only once a valid one has been chosen; until then the
        // custom placeholder text is shown.
        if (info.isCustomFee()) {
            if(info.isValidRechargeFee()) { //已选择价格
                mTvFee.setText(getResources().getString(R.string.nextpay_card_recharge_issue_text, info.getRechargeFee() / 100));
            } else { //未选择价格
                mTvFee.setText(R.string.nextpay_card_issue_recharge_item_custom);
            }
        } else {
            // A fixed fee reads the field directly, divided by 100 before it is formatted into the
            // same text as a chosen custom amount.
            String fee = getResources().getString(R.string.nextpay_card_recharge_issue_text, info.mRechargeFee / 100);
            mTvFee.setText(fee);
        }
        // At bind time only position 0 looks selected; the radio grid's click handler moves the
        // selected style afterwards.
        if(position == 0){
            mTvFee.setBackgroundResource(R.drawable.nextpay_recharge_grid_item_bg_pressed);
            mTvFee.setTextColor(getResources().getColor(R.color.nextpay_card_recharge_grid_item_tv_color_selected, getContext().getTheme()));
        }else{
            mTvFee.setBackgroundResource(R.drawable.nextpay_recharge_grid_item_bg_default);
            mTvFee.setTextColor(getResources().getColor(R.color.nextpay_card_recharge_grid_item_tv_color_unselected, getContext().getTheme()));
        }
        // When both flags hold, the coupon icon replaces the recommend icon because it is set
        // second.
        if(info.isRecommend()){
            mIvMark.setVisibility(View.VISIBLE);
            mIvMark.setImageResource(R.drawable.icon_recommend);
        }
        if(info.hasCoupon()){
            mIvMark.setVisibility(View.VISIBLE);
            mIvMark.setImageResource(R.drawable.icon_coupon);
        }
    }
}
