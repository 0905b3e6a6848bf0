/*
 * Displays one recharge amount option in a grid cell. The constructors inflate the layout and
 * apply the unselected look. bind shows either a fixed custom label or the fee formatted from
 * hundredths, then sets a recommend or coupon mark together with a spoken description. When a fee
 * is both recommended and has a coupon, the coupon icon and description win, because they are
 * applied second.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CustomFeeInfo;
import com.miui.dalmedor.entity.FeeInfo;
import com.miui.dalmedor.util.DateUtils;

public class RechargeFeeItemView extends RelativeLayout {

    private TextView feeText;
    private ImageView markImage;

    public RechargeFeeItemView(Context context) {
        super(context);
        initView();
    }

    public RechargeFeeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RechargeFeeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Every constructor calls this, so the text starts with the default background and the
     * unselected color.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.nextpay_recharge_fee_grid_item, this);
        feeText = this.findViewById(R.id.tv_fee_value);
        markImage = this.findViewById(R.id.iv_fee_mark);
        feeText.setBackgroundResource(R.drawable.nextpay_recharge_grid_item_bg_default);
        feeText.setTextColor(getResources().getColor(R.color.nextpay_card_recharge_grid_item_tv_color_unselected, getContext().getTheme()));
    }

    public void bind(FeeInfo feeInfo) {

        // A custom fee shows only the label, but its mRechargeFee is still formatted below if it
        // is recommended or has a coupon.
        if(feeInfo instanceof CustomFeeInfo) {
            feeText.setText(R.string.nextpay_card_custom_recharge_item_custom);
        } else {
            // fee is stored in cents
            feeText.setText(DateUtils.formatAmount(feeInfo.mRechargeFee / 100f));
        }

        // These branches only ever make the mark visible; bind never hides it or clears the
        // content description.
        if(feeInfo.isRecommend()) {
            markImage.setVisibility(VISIBLE);
            markImage.setImageResource(R.drawable.icon_recommend);
            this.setContentDescription(getResources()
                    .getString(R.string.nextpay_card_fee_recommend_content, DateUtils.formatAmount(feeInfo.mRechargeFee / 100f)));
        }
        if(feeInfo.hasCoupon()) {
            markImage.setVisibility(VISIBLE);
            markImage.setImageResource(R.drawable.icon_coupon);
            this.setContentDescription(getResources().getString(R.string.nextpay_card_fee_coupon_content, DateUtils.formatAmount(feeInfo.mRechargeFee / 100f)));
        }
    }
}
