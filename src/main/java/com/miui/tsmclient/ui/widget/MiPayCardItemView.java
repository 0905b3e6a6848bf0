package com.miui.tsmclient.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.util.ImageUrls;
import com.miui.dalmedor.util.Logger;

/**
 * One bound bank card in the card list: the card's art, with the last four digits of its number
 * at its top edge (no padding above it), which stays in sight where the list stacks the cards,
 * even on the 24dp strips an opened list leaves its two lower cards. Views are reused for other
 * cards, so recycle clears what bind showed.
 */
public class MiPayCardItemView extends FrameLayout {
    private final ImageView cardArtView;
    private final TextView cardNumberView;

    public MiPayCardItemView(Context context) {
        this(context, null);
    }

    public MiPayCardItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MiPayCardItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cardArtView = new ImageView(context);
        cardArtView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(cardArtView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cardNumberView = new TextView(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        cardNumberView.setPadding(padding, 0, padding, padding);
        addView(cardNumberView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
    }

    /** Shows the card: its art (a default face without one) and the last four digits. */
    public void bind(BankCardInfo card) {
        if (TextUtils.isEmpty(card.mCardArt)) {
            cardArtView.setImageResource(R.drawable.mipay_default_icon);
        } else {
            Glide.with(getContext().getApplicationContext())
                    .load(ImageUrls.buildImageUrl(card.mCardArt, null))
                    .placeholder(R.drawable.mipay_default_icon)
                    .into(cardArtView);
        }
        String digits = card.mPanLastDigits;
        if (!TextUtils.isEmpty(digits)) {
            String tail = digits.length() > 4 ? digits.substring(digits.length() - 4) : digits;
            cardNumberView.setText(getContext().getString(R.string.bank_card_tail_num, tail));
        } else {
            cardNumberView.setText(null);
        }
        if (!TextUtils.isEmpty(card.mCardFrontColor)) {
            try {
                cardNumberView.setTextColor(Color.parseColor(card.mCardFrontColor));
            } catch (IllegalArgumentException e) {
                Logger.w("card front color not parsed: " + card.mCardFrontColor);
            }
        }
    }

    /** Stops a pending image load and clears the card shown. */
    public void recycle() {
        Glide.with(getContext().getApplicationContext()).clear(cardArtView);
        cardArtView.setImageDrawable(null);
        cardNumberView.setText(null);
    }
}
