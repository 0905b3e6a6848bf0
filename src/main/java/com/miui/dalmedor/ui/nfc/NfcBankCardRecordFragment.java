/*
 * Lists the trade log of a bank card that was read over NFC, using the trade_log list and
 * card_scheme passed in by the details screen. Both are read once in doCreate, and the adapter
 * receives the list once in onActivityCreated; when the list is empty the empty view shows. Rows
 * show the merchant name for scheme 1 and a currency label for other schemes, plus amount, date
 * and time, and trade type. While resumed the fragment keeps its own SmartCardReader polling and
 * stops it on pause; the home item closes the screen.
 */
package com.miui.dalmedor.ui.nfc;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.ArrayAdapter;
import com.miui.tsmclient.ui.BaseFragment;
import com.miui.dalmedor.util.DateUtils;
import com.dalmedor.smartcard.handler.SmartCardReader;
import com.dalmedor.smartcard.model.TradeLog;

import java.util.ArrayList;
import java.util.Locale;

public class NfcBankCardRecordFragment extends BaseFragment {

    private ListView mPayloadList;
    private TextView mEmptyView;
    private ArrayList<TradeLog> mLogArray;
    /**
     * Polling runs only between doResume (startPoll) and onPause (stopPoll).
     */
    private SmartCardReader mSmartCardReader;
    private int mCardScheme;

    @Override
    public void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mSmartCardReader = new SmartCardReader(getActivity());
        Bundle bundle = getArguments();
        // Bundle.getParcelableArrayList returns null when the key is absent.
        mLogArray = bundle.getParcelableArrayList("trade_log");
        mCardScheme = bundle.getInt("card_scheme");
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.nfc_read_card_record, container, false);
        mPayloadList = (ListView) contentView.findViewById(R.id.pay_record_list);
        mEmptyView = (TextView) contentView.findViewById(R.id.empty);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActionBar() != null) {
            // Display options of 0 turn off every action bar display option, including title and
            // home.
            getActionBar().setDisplayOptions(0);
        }
        PayRecordListAdapter payRecordListAdapter = new PayRecordListAdapter(getActivity());
        mPayloadList.setAdapter(payRecordListAdapter);
        // The empty view is set before data arrives, so an empty log shows it instead of a blank
        // list.
        mPayloadList.setEmptyView(mEmptyView);
        payRecordListAdapter.updateData(mLogArray);
    }

    @Override
    public void doResume() {
        super.doResume();
        mSmartCardReader.startPoll();
    }

    @Override
    public void onPause() {
        mSmartCardReader.stopPoll();
        super.onPause();
    }

    @Override
    public boolean doOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    private class PayRecordListAdapter extends ArrayAdapter<TradeLog> {
        public PayRecordListAdapter(Context context) {
            super(context);
        }

        @Override
        public View newView(Context context, TradeLog tradeLog, ViewGroup container) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            ViewGroup root = (ViewGroup) inflater.inflate(R.layout.nfc_read_card_bank_card_trade_record_item, container, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mTitle = (TextView) root.findViewById(R.id.title);
            viewHolder.mPrice = (TextView) root.findViewById(R.id.price);
            viewHolder.mType = (TextView) root.findViewById(R.id.record_time);
            viewHolder.mDate = (TextView) root.findViewById(R.id.trade_status);
            root.setTag(viewHolder);
            return root;
        }

        @Override
        public void bindData(View view, int position, TradeLog tradeLog) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // Scheme 1 shows the merchant name or the default shop name; other schemes show a
            // currency label from getCurResId, where unknown codes fall back to China.
            if (mCardScheme == 1) {
                viewHolder.mTitle.setText(TextUtils.isEmpty(tradeLog.getBusinessName()) ? getString(R.string.nfc_read_card_shop_name_default) : tradeLog.getBusinessName());
            } else {
                viewHolder.mTitle.setText(getString(NfcCardHandlerFragment.getCurResId(tradeLog.getCurCode())));
            }

            if (!TextUtils.isEmpty(String.valueOf(tradeLog.getAuAmount()))) {
                // The amount is in hundredths, so 3580 shows as 35.80.
                viewHolder.mPrice.setText(String.format(getString(R.string.nfc_read_card_unit_yuan),
                        String.format(Locale.getDefault(), "%.2f", tradeLog.getAuAmount() / 100.0)));
            }

            if (!TextUtils.isEmpty(tradeLog.getTradeDate())) {
                // The date is turned from yyyyMMdd into yyyy/MM/dd, and the time is appended after
                // a space as HH:mm:ss only when a date exists.
                String tradeDateTime = DateUtils.formatDate(tradeLog.getTradeDate(), "yyyyMMdd", "yyyy/MM/dd");
                if (!TextUtils.isEmpty(tradeLog.getTradeTime())) {
                    tradeDateTime += (" " + DateUtils.formatDate(tradeLog.getTradeTime(), "HHmmss", "HH:mm:ss"));
                }
                viewHolder.mDate.setText(tradeDateTime);
            } else {
                // Clears any date left from an earlier bind of this row view.
                viewHolder.mDate.setText(null);
            }

            // Type 0 gets no type text.
            if (tradeLog.getTradeType() != 0) {
                // getTradeTypeResId falls back to the consume label for codes it does not know.
                viewHolder.mType.setText(getString(NfcCardHandlerFragment.getTradeTypeResId(tradeLog.getTradeType())));
            } else {
                viewHolder.mType.setText(null);
            }
        }

        private class ViewHolder {
            TextView mTitle;
            TextView mPrice;
            TextView mDate;
            TextView mType;
        }
    }
}
