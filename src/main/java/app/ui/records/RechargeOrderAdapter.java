/*
 * Binds recharge orders to a list, one row per order, with each row a full-width
 * RecordListItemView that fills itself from its order. Every order gets item type 0, so one holder
 * class serves all rows. Subclasses complete the adapter; RechargeOrderListFragment supplies its
 * empty view.
 */
package app.ui.records;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.miui.dalmedor.entity.RechargeOrderInfo;
import com.miui.dalmedor.ui.widget.RecordListItemView;

import list.BaseListAdapter;

public abstract class RechargeOrderAdapter extends BaseListAdapter<RechargeOrderInfo> {
    public RechargeOrderAdapter() {
        super(false);
    }

    @Override
    protected BaseViewHolder<RechargeOrderInfo> createViewHolder(int itemType, ViewGroup parent) {
        RecordListItemView itemView = new RecordListItemView(parent.getContext());
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new RechargeOrderViewHolder(itemView);
    }

    @Override
    protected int getItemType(RechargeOrderInfo rechargeOrderInfo) {
        return 0;
    }

    static class RechargeOrderViewHolder extends BaseViewHolder<RechargeOrderInfo> {

        public RechargeOrderViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bind(RechargeOrderInfo rechargeOrderInfo, int index) {
            ((RecordListItemView) itemView).bind(rechargeOrderInfo);
            // Each bind installs a fresh delegate. It reports the row as clickable and turns an
            // accessibility click into performClick, and every other action goes to the default
            // handling.
            ViewCompat.setAccessibilityDelegate(itemView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClickable(true);
                }

                @Override
                public boolean performAccessibilityAction(@NonNull View host, int action, Bundle args) {
                    if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
                        host.performClick();
                        return true;
                    }
                    return super.performAccessibilityAction(host, action, args);
                }
            });
        }
    }
}
