/*
 * A grid cell that shows a mark image, a title and a sub-description from a MoreInfoWrapper. Every
 * constructor calls init, which inflates the layout and binds the three views. updateView then
 * copies the wrapper's drawable and texts into them.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.MoreInfoWrapper;

public class RechargeMoreItemView extends RelativeLayout {
    private ImageView mIvMark;
    private TextView mTvDesc;
    private TextView mTvTitle;

    public RechargeMoreItemView(Context context) {
        super(context);
        init();
    }

    public RechargeMoreItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RechargeMoreItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RechargeMoreItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The wrapper must not be null. The mark is made visible on every call, whatever drawable the
     * wrapper returns.
     */
    public void updateView(MoreInfoWrapper moreInfoWrapper) {
        mIvMark.setVisibility(VISIBLE);
        mIvMark.setImageDrawable(moreInfoWrapper.getMarkDrawable());
        mTvTitle.setText(moreInfoWrapper.getDesc());
        mTvDesc.setText(moreInfoWrapper.getSubDesc());
    }

    /**
     * The inflated item layout is attached as a child of this view, so the findViewById calls
     * search it; an id missing from that layout leaves its field null.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.nextpay_recharge_more_grid_item, this);
        mTvTitle = (TextView) findViewById(R.id.tv_more_item_title);
        mTvDesc = (TextView) findViewById(R.id.tv_more_desc);
        mIvMark = (ImageView) findViewById(R.id.iv_more_mark);
    }
}
