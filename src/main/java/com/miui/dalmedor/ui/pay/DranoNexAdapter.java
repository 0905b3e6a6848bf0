/*
 * List adapter for cashier payment-tool rows that keeps one selected position and draws each row
 * as a checkable CashierItem. newView inflates the row. bindData sets its checked state from
 * mSelectedToolPos or, before anything is chosen, from the item's default flag, and it stores the
 * first position it finds checked. toggleView moves the selection and rebinds; getSelectedItem
 * reads it back.
 */
package com.miui.dalmedor.ui.pay;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.PaymentToolsResponseInfo;
import com.miui.dalmedor.ui.ArrayAdapter;

public class DranoNexAdapter extends ArrayAdapter<PaymentToolsResponseInfo.CashierInfo> {
    private LayoutInflater mInflater;
    /**
     * -1 means nothing is chosen yet; bindData then falls back to each item's isDefault() and
     * adopts the first position that matches.
     */
    private int mSelectedToolPos = -1;

    public DranoNexAdapter(Context context) {
        super(context);
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public void bindData(View view, int position, PaymentToolsResponseInfo.CashierInfo info) {
        boolean hasSelection = this.mSelectedToolPos >= 0;
        // Example: the position is -1 and rows 0..2 are bound in order, with only 1 and 2 marked
        // default. Row 1 is checked and stored, so row 2 then compares 2 == 1 and stays unchecked.
        final boolean isSelected = hasSelection ? (this.mSelectedToolPos == position) : info.isDefault();

        ((CashierItem) view).setChecked(isSelected);
        ((CashierItem) view).bindCashierInfo(info);
        if (isSelected) {
            this.mSelectedToolPos = position;
        }
        // A new delegate is set on every bind because it captures this row's isSelected, so a
        // reused view reports its current row's checked state.
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override  // androidx.core.view.AccessibilityDelegateCompat
            public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setCheckable(true);
                info.setChecked(isSelected);
            }

            @Override  // androidx.core.view.AccessibilityDelegateCompat
            public boolean performAccessibilityAction(@NonNull View host, int action, @Nullable Bundle args) {
                // Only action 16 is handled here: it sends event 128 and reports the action as
                // handled without changing the selection. Any other action keeps the default
                // handling.
                if (action != 16) {
                    return super.performAccessibilityAction(host, action, args);
                }
                host.sendAccessibilityEvent(128);
                return true;
            }
        });
    }

    @Override
    public View newView(Context context, PaymentToolsResponseInfo.CashierInfo item, ViewGroup parent) {
        // bindData casts this view to CashierItem, so the root of this layout must be that type.
        return this.mInflater.inflate(R.layout.pay_tool_item, parent, false);
    }

    public PaymentToolsResponseInfo.CashierInfo getSelectedItem() {
        if (this.mSelectedToolPos >= 0) {
            return getItem(this.mSelectedToolPos);
        }
        return null;
    }

    /**
     * Passing the current position again does nothing, which skips a needless
     * notifyDataSetChanged.
     */
    public void toggleView(int position) {
        if (this.mSelectedToolPos != position) {
            this.mSelectedToolPos = position;
            notifyDataSetChanged();
        }
    }
}
