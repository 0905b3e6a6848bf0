/*
 * Shows name strings as option rows and reports each row to accessibility services as a checkable
 * item. Its checked state follows the row's enabled state, and it is exposed as clickable only
 * while the row is disabled.
 */
package com.miui.dalmedor.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.miui.dalmedor.R;

import list.BaseListAdapter;

public class MifareCardNameAdapter extends BaseListAdapter<String> {

    public MifareCardNameAdapter() {
        super(false);
    }

    @Override
    protected BaseViewHolder<String> createViewHolder(int viewType, ViewGroup parent) {
        return new MifareCardNameViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mifare_card_name_option_item, parent, false));
    }

    static class MifareCardNameViewHolder extends BaseViewHolder<String> {

        public MifareCardNameViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bind(String t, int pos) {
            // A row whose root view is not a TextView gets neither text nor the accessibility
            // delegate.
            if (itemView instanceof TextView) {
                ((TextView) itemView).setText(t);
                ViewCompat.setAccessibilityDelegate(itemView, new AccessibilityDelegateCompat() {

                    @Override
                    public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.setEnabled(true);
                        info.setCheckable(true);
                        // An enabled row is announced as checked and not clickable, and a disabled
                        // one as unchecked and clickable.
                        info.setClickable(!itemView.isEnabled());
                        info.setChecked(itemView.isEnabled());
                    }
                });
            }
        }
    }
}
