/*
 * Shows a loading animation until a cashier list is available, then shows the trade title, the
 * formatted price and the supported cashiers in a list. The list either arrives in the fragment
 * arguments or is created and loaded through CashierList. Tapping a row toggles the selection kept
 * in the adapter, and the confirm button returns that selection to the calling activity. If there
 * is no supported cashier or the load fails, an error panel is shown instead, and its button
 * cancels. Views are bound in onViewCreated before onActivityCreated starts the query, and the
 * list is released in onDestroy.
 */
package com.miui.dalmedor.ui.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.PaymentToolsResponseInfo;
import com.miui.dalmedor.model.ErrorCode;
import com.miui.tsmclient.ui.BaseFragment;
import com.miui.dalmedor.ui.widget.GifAnimationProgressLayout;
import com.miui.tsmclientsdk.MiTsmCallback;

/**
 * Lists the supported cashiers. On confirm it returns RESULT_OK with key_pay_type and
 * key_pay_entry_string, which PaySelector.parseDranoNex reads.
 */
public class DranoNexFragment extends BaseFragment {

    private ListView mList;
    private DranoNexAdapter mAdapter;
    private CashierList mCashierList;
    private String mTitle;
    /**
     * Amount in fen; formatPrice divides it by 100 for display.
     */
    private long mPayAmount;

    private GifAnimationProgressLayout mGifProgressView;

    private View mTradeContainer;
    private View mErrorLayout;
    private Button mBtnRetry;
    private TextView mErrorTitleView;
    private TextView mErrorDescView;
    private View mShowMoreItems;

    private Button mBtnConfirmPay;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);

        // Without arguments, the title stays null, the amount stays 0 and mCashierList stays null,
        // so queryPaymentTools creates and loads a fresh list.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mTitle = bundle.getString("key_pay_title");
            mPayAmount = bundle.getLong("key_pay_amount");
            mCashierList = bundle.getParcelable("key_cashier_list");
        }
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pay_tool_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //error view
        mErrorLayout = view.findViewById(R.id.error_layout);
        // Hidden at first; showError reveals it.
        mErrorLayout.setVisibility(View.GONE);
        mErrorTitleView = mErrorLayout.findViewById(R.id.error_title);
        mErrorTitleView.setText(getString(R.string.pay_tool_alert_title));
        mErrorDescView = mErrorLayout.findViewById(R.id.error_description);
        mBtnRetry = mErrorLayout.findViewById(R.id.button_retry);
        mBtnRetry.setText(getString(android.R.string.ok));
        // The retry button is relabelled OK and does not retry: it closes the screen with
        // RESULT_CANCELED.
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        mTradeContainer = view.findViewById(R.id.trade_container);
        TextView tradeTitle = view.findViewById(R.id.trade_title);
        tradeTitle.setText(mTitle);

        TextView tradePrice = view.findViewById(R.id.trade_price);
        tradePrice.setText(formatPrice(mPayAmount));

        //list
        mAdapter = new DranoNexAdapter(getActivity());
        mList = view.findViewById(android.R.id.list);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection state lives in the adapter; the confirm button reads it back through
                // getSelectedItem.
                mAdapter.toggleView(position);
            }
        });
        mShowMoreItems = view.findViewById(R.id.show_more_items);
        // Stays hidden unless updatePaymentToolView finds more than three supported cashiers.
        mShowMoreItems.setVisibility(View.GONE);
        mShowMoreItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides itself, so the list can be expanded only once.
                v.setVisibility(View.GONE);
                setShowMoreItems();
            }
        });

        mBtnConfirmPay = view.findViewById(R.id.pay_button);
        mBtnConfirmPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                PaymentToolsResponseInfo.CashierInfo selectedItem = mAdapter.getSelectedItem();
                // With no selection the result is still RESULT_OK but carries no extras, so
                // parseDranoNex reads a null pay type.
                if (selectedItem != null) {
                    data.putExtra("key_pay_entry_string", selectedItem.getEntryString());
                    data.putExtra("key_pay_type", selectedItem.getPayType());
                }
                getActivity().setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        // Content stays hidden while loading; updatePaymentToolView or showError decides what
        // appears.
        mTradeContainer.setVisibility(View.GONE);
        mBtnConfirmPay.setVisibility(View.GONE);

        mGifProgressView = view.findViewById(R.id.loading_view);
        mGifProgressView.setVisibility(View.VISIBLE);
        mGifProgressView.startProgress();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onViewCreated, so every view the query toggles is already bound.
        queryPaymentTools();
    }

    @Override
    public void onDestroy() {
        if (mCashierList != null) {
            mCashierList.release();
        }
        super.onDestroy();
    }

    private void updatePaymentToolView() {
        // A list with no supported cashier is shown as error code -2, and its text comes from
        // ErrorCode.
        if (!mCashierList.hasSupCashier()) {
            showError(-2, null);
            return;
        }
        stopProgress();
        mTradeContainer.setVisibility(View.VISIBLE);
        mBtnConfirmPay.setVisibility(View.VISIBLE);
        mAdapter.updateData(mCashierList.getSupCashierList());
        // More than three cashiers makes the show-more control available for expanding the list.
        if (mCashierList.getSupCashierList().size() > 3) {
            mShowMoreItems.setVisibility(View.VISIBLE);
        }
    }

    private void startProgress() {
        mTradeContainer.setVisibility(View.GONE);
        mBtnConfirmPay.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mGifProgressView.startProgress();
        mGifProgressView.setVisibility(View.VISIBLE);
    }

    private void stopProgress() {
        mGifProgressView.stopProgress();
        mGifProgressView.setVisibility(View.GONE);
    }

    private void showError(int errorCode, String errorDesc) {
        stopProgress();
        mTradeContainer.setVisibility(View.GONE);
        mBtnConfirmPay.setVisibility(View.GONE);

        mErrorLayout.setVisibility(View.VISIBLE);
        // A non-empty description from the failing call takes priority; otherwise the text is
        // looked up from the code.
        mErrorDescView.setText(TextUtils.isEmpty(errorDesc) ? ErrorCode.getErrorText(mContext,
                errorCode, null) : errorDesc);
    }

    /**
     * Example: 1250 fen becomes 12.5f and "12.50", and that substring of the unit string is
     * styled. The resource receives the float value, not priceStr.
     */
    private CharSequence formatPrice(long priceInFen) {
        float priceInYuan = ((float) priceInFen / 100);
        String priceStr = String.format("%.2f", priceInYuan);
        String format = getString(R.string.alert_msg_card_recharge_item_unit, priceInYuan);
        SpannableStringBuilder builder = new SpannableStringBuilder(format);

        // Finds the number inside the formatted string, so only the number gets the denomination
        // style.
        int start = format.indexOf(priceStr);
        int end = start + priceStr.length();
        builder.setSpan(new TextAppearanceSpan(mContext, R.style.TextAppearance_InApp_Denom), start,
                end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }


    private void setShowMoreItems() {
        ViewGroup.LayoutParams containerParams = mTradeContainer.getLayoutParams();
        int maxHeight = getMaxHeight();
        // The height of the first visible row is taken as the height of each additional row.
        int divideHeight = mList.getChildAt(0).getHeight();
        // Example: a 600 px container with 120 px rows and 5 cashiers gives 600 + 120 * 2 = 840,
        // which is then capped at maxHeight.
        int newHeight =
                containerParams.height + divideHeight * (mCashierList.getSupCashierList().size() - 3);
        if (newHeight > maxHeight) {
            newHeight = maxHeight;
        }
        containerParams.height = newHeight;
        mTradeContainer.setLayoutParams(containerParams);

        // The adapter is told to show every cashier after the container has been resized.
        mAdapter.setShowAllData(true);
    }

    private int getMaxHeight() {
        View span = getView();
        if (span == null) {
            return -1;
        }
        // Subtracts the top padding twice from the parent height, which counts the bottom padding
        // as equal to the top.
        return ((ViewGroup) span.getParent()).getHeight() - (span.getPaddingTop() * 2);
    }

    private void queryPaymentTools() {
        startProgress();

        // A list created here was not passed in the arguments; onDestroy still releases it.
        if (mCashierList == null) {
            mCashierList = new CashierList();
        }

        // A list already loaded by PaySelector skips the load call entirely.
        if (mCashierList.hasSupCashier()) {
            updatePaymentToolView();
            return;
        }

        // Passes null where PaySelector passes its fid list.
        mCashierList.loadSupportCashierList(mContext, null, new MiTsmCallback() {
            @Override
            public void onSuccess(int stateCode, Object... responses) {
                updatePaymentToolView();
            }

            @Override
            public void onFail(int statusCode, String errorDesc, Object... responses) {
                showError(statusCode, errorDesc);
            }
        });
    }
}
