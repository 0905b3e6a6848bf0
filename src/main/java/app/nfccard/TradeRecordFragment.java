/*
 * Lists the transactions of a card read over NFC. The "trade_log" list and "card_scheme" come from
 * the arguments in onPostCreate, which also creates the card reader. onActivityCreated attaches an
 * adapter and an empty view to the list and loads the records. The reader polls once the account
 * is verified and stops on every pause. Each row shows a title that depends on the scheme, an
 * amount, a date with optional time, and a trade type.
 */
package app.nfccard;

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
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.nfc.NfcReadCardWarningFragment;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.dalmedor.smartcard.handler.SmartCardReader;
import com.dalmedor.smartcard.model.TradeLog;

import java.util.ArrayList;
import java.util.Locale;

public class TradeRecordFragment extends ProgressFragment {
    private ListView recordList;
    private TextView emptyView;
    /**
     * Chooses the row title: scheme 1 shows the merchant name, and any other scheme shows a
     * currency name.
     */
    private int cardScheme;
    private ArrayList<TradeLog> records;
    private SmartCardReader cardReader;

    @Override
    protected boolean shouldCheckAccount() {
        return false;
    }

    @Override
    public void onAccountVerified() {
        super.onAccountVerified();
        cardReader.startPoll();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setHasOptionsMenu(true);
        cardReader = new SmartCardReader(getActivity());
        Bundle args = getArguments();
        records = args.getParcelableArrayList("trade_log");
        cardScheme = args.getInt("card_scheme");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.nfc_read_card_record, container, false);
        recordList = v.findViewById(R.id.pay_record_list);
        emptyView = v.findViewById(R.id.empty);
        return v;
    }

    @Override
    public boolean onHomeItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishActivity();
            return true;
        }
        return false;
    }

    @Override
    protected boolean needsNestedScroll() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActionBar() != null) {
            // Zero clears every display option, so the action bar shows no title or home
            // indicator.
            getActionBar().setDisplayOptions(0);
        }
        ArrayAdapter<TradeLog> adapter = new TradeRecordAdapter(getActivity());
        recordList.setAdapter(adapter);
        // The empty view is shown by the ListView whenever the adapter has no rows, including when
        // the argument list holds no entries.
        recordList.setEmptyView(emptyView);
        adapter.updateData(records);
    }

    @Override
    public void onPause() {
        // Polling stops on every pause, but starts again only through onAccountVerified.
        cardReader.stopPoll();
        super.onPause();
    }

    private class TradeRecordAdapter extends ArrayAdapter<TradeLog> {
        public TradeRecordAdapter(Context context) {
            super(context);
        }


        @Override
        public View newView(Context context, TradeLog data, ViewGroup parent) {
            // Each row caches its four text views in a holder stored as the view's tag, so
            // bindData can reach them without fresh lookups.
            ViewGroup viewItem = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.nfc_read_card_bank_card_trade_record_item, parent, false);
            TradeRecordViewHolder viewHolder = new TradeRecordViewHolder();
            viewHolder.title = viewItem.findViewById(R.id.title);
            viewHolder.price = viewItem.findViewById(R.id.price);
            viewHolder.recordTime = viewItem.findViewById(R.id.record_time);
            viewHolder.tradeStatus = viewItem.findViewById(R.id.trade_status);
            viewItem.setTag(viewHolder);
            return viewItem;
        }

        @Override
        public void bindData(View view, int position, TradeLog bean) {
            ViewUtils.setHorizontalPadding(view, miuix.appcompat.R.dimen.miuix_appcompat_list_preferred_item_padding_right, R.dimen.common_extra_horizontal_padding);
            TradeRecordViewHolder viewHolder = (TradeRecordViewHolder) view.getTag();
            if (cardScheme == 1) {
                // An empty merchant name falls back to a default shop name string.
                viewHolder.title.setText(TextUtils.isEmpty(bean.getBusinessName()) ? getString(R.string.nfc_read_card_shop_name_default) : bean.getBusinessName());
            } else {
                viewHolder.title.setText(getString(NfcReadCardWarningFragment.getCurrencyName(bean.getCurCode())));
            }

            if (!TextUtils.isEmpty(String.valueOf(bean.getAuAmount()))) {
                // The amount is stored in hundredths and divided by 100.0 before formatting to two
                // decimals in the default locale. For example, 1234 becomes "12.34" inside the
                // yuan-unit string.
                viewHolder.price.setText(String.format(getString(R.string.nfc_read_card_unit_yuan),
                        String.format(Locale.getDefault(), "%.2f", bean.getAuAmount() / 100.0)));
            }

            if (!TextUtils.isEmpty(bean.getTradeDate())) {
                // The date is converted from yyyyMMdd to yyyy/MM/dd. The time, converted from
                // HHmmss to HH:mm:ss, is added after a space only when a date exists.
                String tradeDate = DateUtils.formatDate(bean.getTradeDate(), "yyyyMMdd", "yyyy/MM/dd");
                if (!TextUtils.isEmpty(bean.getTradeTime())) {
                    String tradeTime = DateUtils.formatDate(bean.getTradeTime(), "HHmmss", "HH:mm:ss");
                    tradeDate = tradeDate + " " + tradeTime;
                }
                viewHolder.tradeStatus.setText(tradeDate);
            } else {
                // The text is cleared explicitly, so a log without a date shows nothing in this
                // view.
                viewHolder.tradeStatus.setText(null);
            }
            // A trade type of 0 clears the view; any other type is mapped to a name string.
            if (bean.getTradeType() != 0) {
                viewHolder.recordTime.setText(getString(NfcReadCardWarningFragment.getTradeTypeName(bean.getTradeType())));
            } else {
                viewHolder.recordTime.setText(null);
            }
        }

        private class TradeRecordViewHolder {
            TextView title;
            TextView price;
            TextView recordTime;
            TextView tradeStatus;
        }

    }

}
