/*
 * Shows the detail card for one bank card trading record: the amount with its currency symbol, the
 * merchant name, optional transaction-type and discount-amount rows, a discount list and a detail
 * button. bindRecord fills these views from a record. applyMargins sets the button and
 * transaction-layout margins from resources when ConfigurationHelper, fed by
 * onConfigurationChanged, calls it back.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.BankCardTradingRecord;
import com.miui.dalmedor.entity.ConfigurationHelper;
import com.miui.dalmedor.ui.records.SwipingCardTradingRecordDiscountListAdapter;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class TradingRecordDetailView extends RelativeLayout {
    private TextView amountText;
    private TextView amountSymbolText;
    private TextView merchantNameText;
    private SingleLineItemView transactionTypeItem;
    private SingleLineItemView discountAmountItem;
    private ListView discountListView;
    private Button detailButton;
    private ConfigurationHelper configurationHelper;
    private View transactionLayout;
    private SwipingCardTradingRecordDiscountListAdapter discountAdapter;
    private OnClickListener buttonClickListener;

    public TradingRecordDetailView(Context context) {
        this(context, null);
    }

    public TradingRecordDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TradingRecordDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TradingRecordDetailView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Only the callback is registered here; the margins touch views that exist only after
        // onFinishInflate.
        configurationHelper = new ConfigurationHelper(context, this::applyMargins);
    }

    private void applyMargins() {
        ViewUtil.setMarginHorizontal(detailButton, R.dimen.button_common_horizontal_margin);
        ViewUtil.setTopMargin(transactionLayout, R.dimen.bank_card_trading_record_detail_merchant_name_margin_top);
    }

    private void onButtonClick(View view) {
        buttonClickListener.onClick(view);
    }

    /**
     * The button is made visible before the null check, so a null record shows it and leaves
     * earlier text unchanged.
     */
    public void bindRecord(BankCardTradingRecord record) {
        detailButton.setVisibility(View.VISIBLE);

        if (record == null) {
            return;
        }

        amountSymbolText.setText(record.getCurrencySymbol());
        amountText.setText(record.getAmount());
        merchantNameText.setText(record.getMerchantName());

        // Each optional row is made visible only when its value is non-empty; this method never
        // hides a row again.
        if (!TextUtils.isEmpty(record.getTransactionType(getContext()))) {
            transactionTypeItem.setVisibility(View.VISIBLE);
            transactionTypeItem.setKey(getContext().getString(R.string.bank_card_trading_record_detail_transaction_type));
            transactionTypeItem.setValue(record.getTransactionType(getContext()));
        }

        if (!TextUtils.isEmpty(record.getDiscountAmount())) {
            discountAmountItem.setVisibility(View.VISIBLE);
            discountAmountItem.setKey(getContext().getString(R.string.bank_card_trading_record_detail_discount_amount));
            // The value is the currency symbol followed by the discount, for example "$" and
            // "2.00" give "$2.00".
            discountAmountItem.setValue(record.getCurrencySymbol() + record.getDiscountAmount());
        }

        List<String> discountInfoList = record.getContent();
        List<String> items = new ArrayList<>();

        // With several entries, each non-empty entry gets a numbered label using its position plus
        // one. For ["a", "", "c"] the labels are 1 and 3, and each is joined to its text with "&".
        // A single entry gets the unnumbered label, and empty entries are skipped.
        if (!CollectionUtils.isListEmpty(discountInfoList)) {
            if (discountInfoList.size() > 1) {
                for (int i = 0; i < discountInfoList.size(); i++) {
                    if (!TextUtils.isEmpty(discountInfoList.get(i))) {
                        items.add(getContext().getResources().getString(R.string.bank_card_trading_record_detail_discount_info_count, 1 + i)
                                + "&" + discountInfoList.get(i));
                    }
                }
            } else if (discountInfoList.size() == 1) {
                if (!TextUtils.isEmpty(discountInfoList.get(0))) {
                    items.add(getContext().getResources().getString(R.string.bank_card_trading_record_detail_discount_info)
                            + "&" + discountInfoList.get(0));
                }
            }
        }

        // Always called, so a null or empty list gives the adapter an empty list.
        discountAdapter.updateData(items);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configurationHelper.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        amountText = findViewById(R.id.tv_amount);
        amountSymbolText = findViewById(R.id.tv_amount_symbol);
        merchantNameText = findViewById(R.id.tv_merchant_name);
        transactionLayout = findViewById(R.id.transaction_layout);
        transactionTypeItem = findViewById(R.id.tv_transaction_type);
        transactionTypeItem.setBackground(R.color.transparent);
        discountAmountItem = findViewById(R.id.tv_discount_amount);
        discountAmountItem.setBackground(R.color.transparent);
        discountListView = findViewById(R.id.lv_discount_list);
        // A new adapter is created for each inflation, and bindRecord sends data to it through
        // updateData.
        discountAdapter = new SwipingCardTradingRecordDiscountListAdapter(getContext());
        discountListView.setAdapter(discountAdapter);
        detailButton = findViewById(R.id.bank_card_trading_record_detail_button);
        detailButton.setOnClickListener(this::onButtonClick);
    }

    public void setButtonClickListener(View.OnClickListener clickListener) {
        this.buttonClickListener = clickListener;
    }
}
