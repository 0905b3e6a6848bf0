/*
 * A checkable row that shows one bank card in the in-app card chooser: a bank logo loaded with
 * Glide, a title with bank name, card type and digits, a promotion count, and a not-supported
 * note. bind fills the row and sets its enabled state and colors from whether CardSupportUtils
 * accepts the card for the given attribute string. setChecked only stores the flag, and the
 * checked look is applied in bind, so callers set the flag before binding. Child views are looked
 * up in onFinishInflate, so rows must come from layout inflation.
 */
package com.miui.dalmedor.ui.inapp;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.MiPayPromotionList;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.ImageUrls;

import app.mimevo.CardSupportUtils;

public class InAppCardListItem extends LinearLayout implements Checkable {
    private ImageView bankLogo;
    /**
     * Stores the selection only; changing it does not redraw the row.
     */
    private boolean checked;
    private ImageView checkedIcon;
    private TextView descriptionText;
    private TextView promotionText;
    private TextView radioText;

    public InAppCardListItem(Context context) {
        super(context);
    }

    /**
     * Joins the bank name, a type label (type 1 is debit, any other value credit), and the
     * DateUtils.takeLast value for the digits with 4, wrapped in "（" and "）". For example, "Bank
     * A" with type 1 gives "Bank A", the debit label, then that value in brackets. A null card
     * yields an empty title.
     */
    private CharSequence buildCardTitle(BankCardInfo card) {
        StringBuilder title = new StringBuilder();
        if (card != null) {
            title.append(card.mBankName).append(card.mBankCardType == 1 ? getContext().getString(R.string.bank_card_type_debit) : getContext().getString(R.string.bank_card_type_credit)).append("（").append(DateUtils.takeLast(card.mPanLastDigits, 4)).append("）");
        }
        return title;
    }

    private String getBankLogoUrl(BankCardInfo card) {
        return card != null ? card.mBankLogoUrl : null;
    }

    /**
     * True only for a non-null list holding at least one promotion.
     */
    private boolean hasPromotions(MiPayPromotionList miPayPromotionList) {
        return miPayPromotionList != null && miPayPromotionList.getPromotionList() != null && miPayPromotionList.getPromotionList().size() > 0;
    }

    /**
     * Checked rows show the tick icon, the checked background and primary blue text. Otherwise the
     * icon is gone, and the selector background and the default title and description colors come
     * back.
     */
    private void updateStyle(Resources res, boolean checked) {
        if (checked) {
            this.checkedIcon.setVisibility(VISIBLE);
            setBackground(ResourcesCompat.getDrawable(res, R.drawable.inapp_choose_card_item_background_checked, null));
            this.radioText.setTextColor(res.getColor(R.color.color_blue_primary_default));
            this.descriptionText.setTextColor(res.getColor(R.color.color_blue_primary_default));
            return;
        }
        this.checkedIcon.setVisibility(GONE);
        setBackground(ResourcesCompat.getDrawable(res, R.drawable.inapp_choose_card_item_background_selector, null));
        this.radioText.setTextColor(res.getColor(R.color.nextpay_inapp_choose_card_title_color));
        this.descriptionText.setTextColor(res.getColor(R.color.nextpay_inapp_choose_card_desc_color));
    }

    public void bind(BankCardInfo bankCardInfo, String supPayCardAttr, MiPayPromotionList miPayPromotionList) {
        Resources res = getResources();
        // Fills the count into the format string; for example, a list of 3 promotions passes 3 to
        // inapp_promotion_format.
        if (hasPromotions(miPayPromotionList)) {
            this.promotionText.setVisibility(VISIBLE);
            this.promotionText.setText(res.getString(R.string.inapp_promotion_format, new Object[]{Integer.valueOf(miPayPromotionList.getPromotionList().size())}));
        } else {
            this.promotionText.setVisibility(GONE);
        }
        // A null card gives a null logo URL to ImageUrls.buildImageUrl.
        Glide.with(getContext()).load(ImageUrls.buildImageUrl(getBankLogoUrl(bankCardInfo), null)).into(this.bankLogo);
        this.radioText.setText(buildCardTitle(bankCardInfo));
        // Supported cards stay enabled and show the stored checked flag.
        if (CardSupportUtils.isSupported(bankCardInfo, supPayCardAttr)) {
            setEnabled(true);
            updateStyle(res, isChecked());
            this.descriptionText.setVisibility(GONE);
            return;
        }
        // Unsupported cards are disabled and always drawn unchecked, even if the adapter selected
        // this position.
        setEnabled(false);
        updateStyle(res, false);
        this.descriptionText.setVisibility(VISIBLE);
        // The note names credit only for type 2 and debit for any other type.
        if (2 == bankCardInfo.mBankCardType) {
            this.descriptionText.setText(getContext().getString(R.string.inapp_pay_card_no_support_format, new Object[]{getContext().getString(R.string.bank_card_type_credit)}));
        } else {
            this.descriptionText.setText(getContext().getString(R.string.inapp_pay_card_no_support_format, new Object[]{getContext().getString(R.string.bank_card_type_debit)}));
        }
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.bankLogo = (ImageView) findViewById(R.id.bank_logo);
        this.radioText = (TextView) findViewById(R.id.radio);
        this.promotionText = (TextView) findViewById(R.id.promotion);
        this.checkedIcon = (ImageView) findViewById(R.id.item_checked);
        this.descriptionText = (TextView) findViewById(R.id.description);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public void toggle() {
        setChecked(!this.checked);
    }

    public InAppCardListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InAppCardListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
