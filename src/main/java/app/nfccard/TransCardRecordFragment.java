/*
 * onPostCreate creates the card reader and reads the trade log list, and createContentView finds
 * the list and empty views. onActivityCreated then attaches a TradeRecordAdapter and feeds it the
 * list. The adapter formats each log as a type label, a date and time, and a signed amount with
 * its color. The list view shows emptyView when the adapter has no rows.
 */
package app.nfccard;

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
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.nfc.NfcReadCardWarningFragment;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.dalmedor.smartcard.handler.SmartCardReader;
import com.dalmedor.smartcard.model.TradeLog;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the trade logs passed in the "trade_log" argument. The card reader polls between onResume and
 * onPause.
 */
public class TransCardRecordFragment extends ProgressFragment {

    private SmartCardReader cardReader;
    private ListView recordList;
    private TextView emptyView;
    private ArrayList<TradeLog> tradeLogs;

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setHasOptionsMenu(true);
        cardReader = new SmartCardReader(getActivity());
        // getArguments() must be non-null here; the list is null if the key is absent.
        tradeLogs = getArguments().getParcelableArrayList("trade_log");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nfc_read_card_record, container, false);
        recordList = (ListView) view.findViewById(R.id.pay_record_list);
        emptyView = (TextView) view.findViewById(R.id.empty);
        return view;
    }

    @Override
    public boolean onHomeItemSelected(MenuItem item) {
        // Treats the action bar home button as back and consumes the event; any other item returns
        // false.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActionBar() != null) {
            // Display options of 0 clear every ActionBar display flag, such as the title and
            // home-as-up.
            getActionBar().setDisplayOptions(0);
        }
        TradeRecordAdapter recordAdapter = new TradeRecordAdapter(getActivity());
        recordList.setAdapter(recordAdapter);
        recordList.setEmptyView(emptyView);
        recordAdapter.updateData(tradeLogs);
    }

    @Override
    public void onResume() {
        super.onResume();
        cardReader.startPoll();
    }

    @Override
    public void onPause() {
        super.onPause();
        cardReader.stopPoll();
    }

    @Override
    protected boolean isHorizontalMarginEnabled() {
        return true;
    }

    @Override
    protected boolean needsNestedScroll() {
        return false;
    }

    private class TradeRecordAdapter extends ArrayAdapter<TradeLog> {

        private TradeRecordAdapter(Context context) {
            super(context);
        }

        @Override
        public void bindData(View view, int position, TradeLog data) {
            ViewUtils.updateHorizontalPadding(view,
                    miuix.appcompat.R.dimen.miuix_appcompat_list_preferred_item_padding_right,
                    R.dimen.common_extra_horizontal_padding);
            // The tag is the RecordViewHolder set in newView, so every view passed here must come
            // from newView.
            RecordViewHolder viewHolder = (RecordViewHolder) view.getTag();
            viewHolder.typeView
                    .setText(TransCardRecordFragment.this.getResources().getString(NfcReadCardWarningFragment.getTradeTypeName(data.getTradeType())));
            String date = data.getTradeDate();
            String time = "";
            // An empty date leaves the row's date text blank and skips the trade time as well.
            if (!TextUtils.isEmpty(date)) {
                int length = date.length();
                // Dates longer than four characters are parsed as yyyyMMdd and four-character ones
                // as MMdd. Lengths one to three leave the date part empty, so only a leading space
                // and the time remain.
                if (length > 4) {
                    time = DateUtils.formatDate(date, "yyyyMMdd", "yyyy/MM/dd");
                } else if (length == 4) {
                    time = DateUtils.formatDate(date, "MMdd", "MM/dd");
                }
                // The time is converted from HHmmss, so "143005" is shown as "14:30:05".
                time = time + " " + DateUtils.formatDate(data.getTradeTime(), "HHmmss", "HH:mm:ss");
            }
            viewHolder.dateView.setText(time);
            float amount = data.getAuAmount();
            // The amount is in hundredths: 1250 is formatted as "12.50", using the device locale's
            // decimal separator.
            String amountFormat = String.format(Locale.getDefault(), "%.2f", amount / 100);
            // The colors saved in newView are restored first, because a recycled view may still
            // carry the positive color from a type 2 row.
            viewHolder.amountView.setTextColor(viewHolder.amountColors);
            // Type 2 is shown with a plus sign and the positive color, type 1 with a minus sign
            // and the default color; any other type gets no sign.
            switch (data.getTradeType()) {
                case 2:
                    viewHolder.amountView.setTextColor(
                            TransCardRecordFragment.this.getResources().getColor(R.color.nfc_read_card_color_trade_record_positive));
                    amountFormat = "+" + amountFormat;
                    break;
                case 1:
                    amountFormat = "-" + amountFormat;
                    break;
                default:
                    break;
            }
            viewHolder.amountView.setText(amountFormat);
        }

        @Override
        public View newView(Context context, TradeLog data, ViewGroup group) {
            ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.nfc_read_card_trans_card_record_item,
                    group, false);
            RecordViewHolder viewHolder = new RecordViewHolder();
            viewHolder.dateView = (TextView) view.findViewById(R.id.date);
            viewHolder.amountView = (TextView) view.findViewById(R.id.amount);
            // Saves the amount view's layout colors so bindData can reset them.
            viewHolder.amountColors = viewHolder.amountView.getTextColors();
            viewHolder.typeView = (TextView) view.findViewById(R.id.type);
            view.setTag(viewHolder);
            return view;
        }

        /**
         * Caches the row's subviews so bindData avoids repeated findViewById calls.
         */
        private class RecordViewHolder {
            public TextView amountView;
            public ColorStateList amountColors;
            public TextView dateView;
            public TextView typeView;
        }

    }
}
