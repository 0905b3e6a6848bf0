/*
 * Lists the trade logs passed in the "trade_log" argument, one row per log showing its type, date
 * and time, and signed amount. The list's empty view appears when there are no rows. MyAdapter
 * inflates each row with a ViewHolder and rebinds it when the row is reused. A SmartCardReader
 * polls while the screen is in the foreground; it is started in doResume and stopped in onPause.
 * The action bar home item closes the screen.
 */
package com.miui.dalmedor.ui.nfc;

import android.content.Context;
import android.content.res.ColorStateList;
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

public class NfcTransCardRecordFragment extends BaseFragment {

    /**
     * Created once per fragment with the activity; polling is switched on and off by the resume
     * and pause callbacks.
     */
    private SmartCardReader mSmartCardReader;

    private ArrayList<TradeLog> mLogArray;

    private ListView mPayloadList;
    private TextView mEmptyView;

    @Override
    public void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mSmartCardReader = new SmartCardReader(getActivity());
        Bundle data = getArguments();
        mLogArray = data.getParcelableArrayList("trade_log");
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nfc_read_card_record, container, false);
        mPayloadList = (ListView)view.findViewById(R.id.pay_record_list);
        mEmptyView = (TextView) view.findViewById(R.id.empty);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActionBar() != null) {
            // Passing 0 clears every action bar display option, turning off the title, home and
            // other display flags.
            getActionBar().setDisplayOptions(0);
        }

        MyAdapter adapter = new MyAdapter(getActivity());
        mPayloadList.setAdapter(adapter);
        // The empty view is registered so that a list with no logs shows it instead of a blank
        // area.
        mPayloadList.setEmptyView(mEmptyView);

        adapter.updateData(mLogArray);
    }

    @Override
    public void doResume() {
        super.doResume();
        mSmartCardReader.startPoll();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSmartCardReader.stopPoll();
    }

    @Override
    public boolean doOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    private class MyAdapter extends ArrayAdapter<TradeLog> {

        private MyAdapter(Context context) {
            super(context);
        }

        public View newView(Context context, TradeLog data, ViewGroup parent) {
            ViewGroup v = (ViewGroup)LayoutInflater.from(context)
                    .inflate(R.layout.nfc_read_card_trans_card_record_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.dateView = (TextView)v.findViewById(R.id.date);
            holder.amountView = (TextView)v.findViewById(R.id.amount);
            // The row's default text colors are saved here so bindData can restore them on a
            // reused row that last showed a recharge.
            holder.amountColors = holder.amountView.getTextColors();
            holder.typeView = (TextView)v.findViewById(R.id.type);
            v.setTag(holder);
            return v;
        }

        public void bindData(View view, int position, TradeLog data) {
            ViewHolder holder = (ViewHolder)view.getTag();
            holder.typeView.setText(NfcTransCardRecordFragment.this.getResources().getString(NfcCardHandlerFragment.getTradeTypeResId(data.getTradeType())));

            String dateStr = "";
            String date = data.getTradeDate();
            // A date longer than 4 characters is read as yyyyMMdd, and one of exactly 4 as MMdd;
            // lengths 1 to 3 give an empty date part. The time is reformatted from HHmmss to
            // HH:mm:ss and appended after a space only when the date is non-empty.
            if (!TextUtils.isEmpty(date)) {
                int dateLen = date.length();
                if (dateLen > 4) {
                    dateStr = DateUtils.formatDate(date, "yyyyMMdd", "yyyy/MM/dd");
                } else if (dateLen == 4) {
                    dateStr = DateUtils.formatDate(date, "MMdd", "MM/dd");
                }
                dateStr = dateStr + " " + DateUtils.formatDate(data.getTradeTime(), "HHmmss", "HH:mm:ss");
            }
            holder.dateView.setText(dateStr);

            // Amounts are in hundredths, so 250 shows as "2.50". Type 1 gets a "-" prefix, and
            // type 2 gets "+" and the positive color. Other types show unsigned in the row's own
            // text color.
            String amount = String.format(Locale.getDefault(), "%.2f", data.getAuAmount() / 100.0f);
            // The color is reset first because rows are reused; without this, a payment row could
            // keep the positive color set earlier for a recharge.
            holder.amountView.setTextColor(holder.amountColors);
            switch (data.getTradeType()) {
                case 1: // payment
                    amount = "-" + amount;
                    break;
                case 2: // recharge
                    holder.amountView.setTextColor(NfcTransCardRecordFragment.this.getResources().getColor(R.color.nfc_read_card_color_trade_record_positive));
                    amount = "+" + amount;
                    break;
            }
            holder.amountView.setText(amount);
        }

        /**
         * Cached row views and the amount view's original colors, stored as the row's tag by
         * newView and read back in bindData.
         */
        private class ViewHolder {
            public TextView dateView;
            public TextView amountView;
            public ColorStateList amountColors;
            public TextView typeView;
        }
    }

}
