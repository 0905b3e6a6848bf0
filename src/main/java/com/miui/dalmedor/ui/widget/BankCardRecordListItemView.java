/*
 * A list row that shows one bank card trading record. Merchant, amount, date and status go into
 * text views, and empty values are hidden. Horizontal padding comes from a dimension resource and
 * is reapplied at construction, on attach and on configuration change, so it follows the current
 * resources.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.BankCardTradingRecord;
import com.miui.dalmedor.util.ViewUtils;

public class BankCardRecordListItemView extends FrameLayout {

    private TextView merchantNameView;
    private TextView amountView;
    private TextView dateView;
    private TextView statusView;
    private ImageView arrowView;

    private View itemContainer;

    private final String emptyText = "";

    public BankCardRecordListItemView(Context context) {
        super(context);
        initViews();
    }

    public BankCardRecordListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BankCardRecordListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflates the row layout into this view itself, then keeps references to the child views that
     * bindRecord fills.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.card_record_item, this);

        merchantNameView = findViewById(R.id.tv_key);
        amountView = findViewById(R.id.tv_value);
        dateView = findViewById(R.id.tv_first_sub_key);
        statusView = findViewById(R.id.tv_sub_value);
        arrowView = findViewById(R.id.iv_arrow);

        itemContainer = findViewById(R.id.item_container);

        // Padding is reapplied on every attach, as well as once right away, so it reflects the
        // resources current at that moment.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                updateMargins();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

            }
        });

        updateMargins();
    }

    private void updateMargins() {
        ViewUtils.setPaddingHorizontal(itemContainer, R.dimen.common_view_margin_horizontal);
    }

    /**
     * TextUtils.isEmpty treats null and empty alike, so a missing value hides its view. Visibility
     * is set in both branches, so a reused row does not keep an earlier state.
     */
    private void bindText(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(GONE);
        } else {
            view.setVisibility(VISIBLE);
            view.setText(text);
        }
    }

    public void bindRecord(BankCardTradingRecord record) {
        bindText(merchantNameView, record.getMerchantName());
        // The sign symbol is prefixed to the amount. For example, a symbol of - and an amount of
        // 12.00 give -12.00.
        bindText(amountView, record.getTransactionTypeSymbol() + record.getAmount());
        // The trailing space means this text is never empty, so the date view is always shown.
        bindText(dateView, record.getTransactionDate() + " ");
        bindText(statusView, record.getTransactionStatus(getContext()));
        arrowView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateMargins();
    }
}
