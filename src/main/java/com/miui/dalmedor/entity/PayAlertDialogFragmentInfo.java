/*
 * Holds a card, the button texts and a listener for a two-button pay alert; the perform methods
 * pass button clicks on to the listener when one is set.
 */
package com.miui.dalmedor.entity;

import android.content.Context;

import com.miui.dalmedor.ui.widget.AlertDialogFragment;

public class PayAlertDialogFragmentInfo {
    private CardInfo mCardInfo;
    private OnDialogClickListener mClickListener;
    private String mNegativeBtnText;
    private String mPositiveBtnText;

    /**
     * Callback pair for the alert's buttons, one method per button, called through
     * performNegativeBtnClick and performPositiveBtnClick.
     */
    public interface OnDialogClickListener {
        void onNegativeBtnClick();

        void onPositiveBtnClick();
    }

    public PayAlertDialogFragmentInfo(CardInfo cardInfo) {
        this.mCardInfo = cardInfo;
    }

    public AlertDialogFragment buildAlertDialogFragment(Context context) {
        return null;
    }

    public String getNegativeBtnTextId() {
        return this.mNegativeBtnText;
    }

    public String getPositiveBtnTextId() {
        return this.mPositiveBtnText;
    }

    public void performNegativeBtnClick() {
        // With no listener set, the click is silently ignored rather than throwing.
        if (this.mClickListener != null) {
            this.mClickListener.onNegativeBtnClick();
        }
    }

    public void performPositiveBtnClick() {
        if (this.mClickListener != null) {
            this.mClickListener.onPositiveBtnClick();
        }
    }
}
