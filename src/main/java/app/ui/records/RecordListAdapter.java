/*
 * Adapter that shows bank card trading records in a list, one BankCardRecordListItemView per row.
 * createViewHolder builds each row view in code at full width and content height. The holder's
 * bind pushes the record into that view and marks the row clickable for accessibility services.
 */
package app.ui.records;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.miui.tsmclient.entity.BankCardTradingRecord;
import com.miui.dalmedor.ui.widget.BankCardRecordListItemView;

import list.BaseListAdapter;

public class RecordListAdapter extends BaseListAdapter<BankCardTradingRecord> {

    private static class RecordViewHolder extends BaseViewHolder<BankCardTradingRecord> {
        public RecordViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bind(BankCardTradingRecord item, int position) {
            ((BankCardRecordListItemView) itemView).bindRecord(item);
            // Flags the row's node as clickable so accessibility services offer a click action.
            // Each bind installs a new delegate, replacing the one set on an earlier bind of the
            // same view.
            ViewCompat.setAccessibilityDelegate(itemView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClickable(true);
                }
            });
        }
    }

    public RecordListAdapter() {
        super(false);
    }

    @Override
    protected BaseViewHolder<BankCardTradingRecord> createViewHolder(int viewType, ViewGroup parent) {
        // The view is built in code rather than inflated, so layout params are set here to fill
        // the parent's width and wrap the content's height.
        BankCardRecordListItemView itemView = new BankCardRecordListItemView(parent.getContext());
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecordViewHolder(itemView);
    }
}
