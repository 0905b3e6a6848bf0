/*
 * Adapts trade logs to full-width RecordListItemView rows with a single view type. When built with
 * consumeOnly, setItems drops every log whose trade type is not 1 before handing the list to the
 * base adapter.
 */
package app.ui.records;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.miui.dalmedor.ui.widget.RecordListItemView;
import com.dalmedor.smartcard.model.TradeLog;

import java.util.ArrayList;
import java.util.List;

import list.BaseListAdapter;

public abstract class TradeLogAdapter extends BaseListAdapter<TradeLog> {
    private final boolean consumeOnly;

    public TradeLogAdapter(boolean consumeOnly) {
        super(false);
        this.consumeOnly = consumeOnly;
    }

    @Override
    public void setItems(List<TradeLog> items) {
        // A null list becomes an empty one. With consumeOnly the caller's list is changed in
        // place; for example, trade types 1, 2, 1 leave 1, 1.
        if (items == null) {
            items = new ArrayList<>();
        } else if (consumeOnly){
            // walk backwards so removals keep the remaining indices valid
            for (int i = items.size() - 1; i > -1; i--) {
                TradeLog log = items.get(i);
                if (log.getTradeType() != 1) {
                    items.remove(log);
                }
            }
        }
        super.setItems(items);
    }

    @Override
    protected BaseViewHolder<TradeLog> createViewHolder(int viewType, ViewGroup parent) {
        RecordListItemView itemView = new RecordListItemView(parent.getContext());
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new TradeLogViewHolder(itemView);
    }

    @Override
    protected int getItemType(TradeLog log) {
        return 0;
    }

    static class TradeLogViewHolder extends BaseViewHolder<TradeLog> {

        public TradeLogViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * The row view fills itself from the log.
         */
        @Override
        public void bind(TradeLog tradeLog, int index) {
            ((RecordListItemView)itemView).bind(tradeLog);
        }
    }
}
