/*
 * Compound view that shows a bank card's type icon, bank name, card type and card number. It
 * inflates its layout and applies optional XML sizes for the icon and text in the constructor. The
 * setters write straight to the child views, and the icon is loaded through Glide with a
 * placeholder.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.SanitizedUrl;

public class CardInfoView extends LinearLayout {
    private TextView bankNameView;
    private TextView cardNumberView;
    private ImageView cardTypeIcon;
    private TextView cardTypeView;

    public CardInfoView(Context context) {
        this(context, null);
    }

    public CardInfoView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CardInfoView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initViews(attributeSet);
    }

    private void initViews(AttributeSet attributeSet) {
        // With attachToRoot set to true, inflate returns this view as the root, so the lookups
        // below search this view's own children.
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.mipay_card_type, this, true);
        this.cardTypeIcon = (ImageView) inflate.findViewById(R.id.iv_icon_card_type);
        this.bankNameView = (TextView) inflate.findViewById(R.id.tv_bank_name_card_type);
        this.cardTypeView = (TextView) inflate.findViewById(R.id.tv_card_type_card_type);
        this.cardNumberView = (TextView) inflate.findViewById(R.id.tv_card_number);
        setParams(attributeSet);
    }

    private void setParams(AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.Mipay_CardType);
            // The default of -1 stands for an absent attribute. Only positive sizes are applied,
            // so 0 is ignored as well.
            int dimensionPixelSize = obtainStyledAttributes.getDimensionPixelSize(R.styleable.Mipay_CardType_cardTypeIconSize, -1);
            if (dimensionPixelSize > 0) {
                ViewGroup.LayoutParams layoutParams = this.cardTypeIcon.getLayoutParams();
                layoutParams.width = dimensionPixelSize;
                layoutParams.height = dimensionPixelSize;
                this.cardTypeIcon.setLayoutParams(layoutParams);
            }
            int dimensionPixelSize2 = obtainStyledAttributes.getDimensionPixelSize(R.styleable.Mipay_CardType_cardTypeTextSize, -1);
            // Bank name and card type share one size. The card number keeps the size from its
            // layout.
            if (dimensionPixelSize2 > 0) {
                // The size is used as raw pixels and not scaled like sp.
                this.bankNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionPixelSize2);
                this.cardTypeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionPixelSize2);
            }
            // The TypedArray has to be recycled once the values are read.
            obtainStyledAttributes.recycle();
        }
    }

    public void setBankCardNumber(String str) {
        this.cardNumberView.setText(str);
        // The pattern matches every character except the last, and the replacement adds a space
        // after each one. A replace-all turns "1234" into "1 2 3 4", which screen readers speak
        // digit by digit.
        this.cardNumberView.setContentDescription(DateUtils.applyRegex(str, ".(?!$)", "$0 "));
    }

    public void setBankName(String str) {
        this.bankNameView.setText(str);
    }

    public void setCardType(String str) {
        this.cardTypeView.setText(str);
    }

    public void setIcon(String str) {
        // The placeholder shows while the image loads or if loading fails. The URL is wrapped by
        // SanitizedUrl first.
        Glide.with(getContext()).load(SanitizedUrl.create(str)).placeholder(R.drawable.mipay_default_icon).into(this.cardTypeIcon);
    }
}
