/*
 * Extends the miuix TextPreference by restyling its right-hand value text each time the row is
 * bound. The text may get padding, a copy-style background that accessibility reports as a Button,
 * a colour state list, an enabled state and a click listener. The setters only store flags;
 * setValueEnabled also calls notifyChanged to request a rebind, while the other flags take effect
 * on the next bind.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.AccessibilityHelper;

import miuix.preference.TextPreference;

public class TSMValuePreference extends TextPreference {

    private View.OnClickListener rightValueClickListener;
    private TextView rightText;
    /**
     * All three flags start true, so the padding, copy background and enabled value apply by
     * default.
     */
    private boolean valueEnabled = true;
    private boolean copyEnabled = true;
    private boolean paddingEnabled = true;

    public TSMValuePreference(Context context) {
        super(context);
    }

    public TSMValuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TSMValuePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCopyEnabled(boolean enabled) {
        copyEnabled = enabled;
    }

    public void setValueEnabled(boolean enabled) {
        this.valueEnabled = enabled;
        notifyChanged();
    }

    public void setPaddingEnabled(boolean enabled) {
        this.paddingEnabled = enabled;
    }

    public void setOnRightValueClickListener(View.OnClickListener listener) {
        rightValueClickListener = listener;
    }

    /**
     * The right text view is looked up again on each bind, because the holder can change between
     * binds.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        rightText = holder.itemView.findViewById(miuix.preference.R.id.text_right);
        if (paddingEnabled) {
            Resources res = getContext().getResources();
            // Dimensions are truncated to int pixels for setPadding.
            rightText.setPadding((int) res.getDimension(R.dimen.nextpay_preference_value_shape_padding_left),
                    (int) res.getDimension(R.dimen.nextpay_preference_value_shape_padding_top),
                    (int) res.getDimension(R.dimen.nextpay_preference_value_shape_padding_right),
                    (int) res.getDimension(R.dimen.nextpay_preference_value_shape_padding_bottom));
        }
        ColorStateList colorStateList = getContext().getColorStateList(R.color.copy_number_selector);
        rightText.setTextColor(colorStateList);
        if (copyEnabled) {
            rightText.setBackgroundResource(R.drawable.copy_number_selector);
            // Reports the value as a Button to accessibility, matching its clickable copy
            // background.
            AccessibilityHelper.getInstance().setClassNameAccessibility(
                    rightText, Button.class.getName());
        }
        // The enabled state selects which colour of the copy_number_selector state list is shown.
        rightText.setEnabled(valueEnabled);
        // A click listener is set only when one was supplied; the wrapper forwards each click to
        // the stored listener.
        if (rightValueClickListener != null) {
            rightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rightValueClickListener.onClick(v);
                }
            });
        }
    }
}
