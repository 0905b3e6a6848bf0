/*
 * Adapts trade logs to list rows and can narrow them to consume records. updateData keeps the full
 * list and derives a consume-only list from it. It then gives one of the two to the base adapter,
 * depending on the flag set by the two-argument constructor.
 */
package com.miui.dalmedor.ui.records;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.miui.dalmedor.ui.ArrayAdapter;
import com.miui.dalmedor.ui.widget.RecordListItemView;
import com.miui.dalmedor.util.CollectionUtils;
import com.dalmedor.smartcard.model.TradeLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchaseRecordAdapter extends ArrayAdapter<TradeLog> {
    public interface RecordInterceptor {
    }

    private List<TradeLog> mTradeLogList;
    /**
     * Rebuilt from scratch on every updateData call, so it never keeps entries from earlier data.
     */
    private List<TradeLog> mConsumeTradeLogList;
    private boolean isOnlyDisplayConsume;
    private RecordInterceptor mInterceptor;

    public PurchaseRecordAdapter(Context context) {
        super(context);
    }

    public void setInterceptor(RecordInterceptor interceptor) {
    }

    @Override
    public void updateData(List<TradeLog> data) {
        // A null input becomes an empty immutable list, so neither the loop below nor the base
        // adapter sees null.
        mTradeLogList = (data == null) ? Collections.emptyList() : data;
        mConsumeTradeLogList = new ArrayList<>();
        for (TradeLog tradeLog : mTradeLogList) {
            // trade type 1 marks a consume record
            if (tradeLog.getTradeType() == 1) {
                mConsumeTradeLogList.add(tradeLog);
            }
        }
        // Only the consume list goes through prepareForDisplay. The full list reaches the base
        // adapter exactly as given. For example, logs of types 1, 2, 1 give a consume list with
        // two entries.
        if (isOnlyDisplayConsume) {
            CollectionUtils.prepareForDisplay(mConsumeTradeLogList);
        }
        super.updateData(isOnlyDisplayConsume ? mConsumeTradeLogList : mTradeLogList);
    }

    @Override
    public void bindData(View convertView, int position, TradeLog item) {
        RecordListItemView itemView = (RecordListItemView) convertView;
        itemView.bind(item);
    }

    @Override
    public View newView(Context context, TradeLog data, ViewGroup parent) {
        RecordListItemView itemView = new RecordListItemView(context);
        return itemView;
    }

    public PurchaseRecordAdapter(Context context, boolean isOnlyDisplayConsume) {
        this(context);
        this.isOnlyDisplayConsume = isOnlyDisplayConsume;
    }
}
