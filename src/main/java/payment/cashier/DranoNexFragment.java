/*
 * Shows a payment-tool picker for one trade, with its title and styled amount, and returns the
 * chosen tool's entry string and pay type as the activity result. onViewCreated binds the views
 * and starts with the content hidden behind the loading view. onActivityCreated then calls
 * loadCashierList, which uses a list already holding infos or loads one asynchronously. The
 * visibility helpers switch the screen between three states: loading, error, and list with pay
 * button. The cashier list is disposed in onDestroy, whether it came from the arguments or was
 * created here.
 */
package payment.cashier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.miui.dalmedor.model.TsmErrorMessages;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.pay.CashierList;
import com.miui.dalmedor.ui.pay.DranoNexAdapter;
import com.miui.dalmedor.ui.widget.GifAnimationProgressLayout;
import com.miui.dalmedor.util.ViewUtil;

import callback.BulletinCallback;

public class DranoNexFragment extends ProgressFragment {

    /**
     * May arrive through the arguments already filled, in which case loadCashierList skips the
     * network load; otherwise it is created lazily for cardType.
     */
    private CashierList cashierList;
    private String cardType;
    private String title;
    /**
     * Held in hundredths of the display unit; formatAmount divides it by 100 before formatting.
     */
    private long amount;
    private TextView errorTitleView;
    private TextView errorDescView;
    private TextView tradeTitleView;
    private TextView tradePriceView;
    private Button retryButton;
    private ListView toolListView;
    private Button payButton;
    private View errorLayout;
    private GifAnimationProgressLayout loadingView;
    private DranoNexAdapter toolAdapter;

    /**
     * Formats hundredths to two decimals (1234 becomes "12.34"), fills that into the unit resource
     * string, then locates the same text inside the result so only the number gets the
     * denomination text style.
     */
    private CharSequence formatAmount(long amount) {
        String formattedAmount = String.format("%.2f", amount / 100f);
        String unit = getString(R.string.alert_msg_card_recharge_item_unit, amount / 100f);
        SpannableStringBuilder ssb = new SpannableStringBuilder(unit);
        int index = unit.indexOf(formattedAmount);
        int end = index + formattedAmount.length();
        TextAppearanceSpan appearanceSpan = new TextAppearanceSpan(mActivity, R.style.TextAppearance_InApp_Denom);
        // INCLUSIVE_EXCLUSIVE lets text inserted at the span's start take the style, while text
        // added after the number does not.
        ssb.setSpan(appearanceSpan, index, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    /**
     * Always shows the loading state first; both the cached path and the async callbacks end in
     * updateCashierList or showErrorMessage, which replace that state.
     */
    private void loadCashierList() {
        showLoading();

        if (cashierList == null) {
            cashierList = new CashierList(cardType);
        }
        if (cashierList.hasCashierInfos()) {
            updateCashierList();
            return;
        }

        // Unlike PayController.requestPay, no payment channels are passed, so the load depends
        // only on the card type given to the CashierList.
        cashierList.loadCashierInfos(mAppContext, null, new BulletinCallback() {
            @Override
            public void onFailed(int errorCode, String errorMessage, Object... extras) {
                showErrorMessage(errorCode, errorMessage);
            }

            @Override
            public void onSuccess(int successCode, Object... extras) {
                updateCashierList();
            }
        });
    }

    /**
     * Covers only the main content; the error layout and loading view are switched separately by
     * the callers.
     */
    private void setContentVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        payButton.setVisibility(visibility);
        toolListView.setVisibility(visibility);
        tradeTitleView.setVisibility(visibility);
        tradePriceView.setVisibility(visibility);
    }

    private void showLoading() {
        setContentVisible(false);
        errorLayout.setVisibility(View.GONE);
        loadingView.showLoading();
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * An empty or null message falls back to a text looked up from the error code through
     * TsmErrorMessages.
     */
    private void showErrorMessage(int errorCode, String errorMessage) {
        hideLoading();
        setContentVisible(false);
        errorLayout.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(errorMessage)) {
            errorDescView.setText(TsmErrorMessages.getErrorMessage(mAppContext, errorCode, null));
        } else {
            errorDescView.setText(errorMessage);
        }
    }

    private void hideLoading() {
        loadingView.hideLoading();
        loadingView.setVisibility(View.GONE);
    }

    /**
     * A load can succeed yet leave the list empty; that case is shown as error code -2, and its
     * text comes from the lookup because no message is passed.
     */
    private void updateCashierList() {
        if (!cashierList.hasCashierInfos()) {
            showErrorMessage(-2, null);
            return;
        }

        hideLoading();
        setContentVisible(true);
        toolAdapter.updateData(cashierList.getCashierInfos());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.pay_tool_container_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        errorLayout = view.findViewById(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorTitleView = (TextView) errorLayout.findViewById(R.id.error_title);
        // The error layout is reused as a fixed alert: its title is set once here and only the
        // description changes per error.
        errorTitleView.setText(getString(R.string.pay_tool_alert_title));
        errorDescView = (TextView) errorLayout.findViewById(R.id.error_description);
        retryButton = (Button) errorLayout.findViewById(R.id.button_retry);
        retryButton.setText(getString(R.string.confirm));
        // The button shows the confirm text but ends the activity with RESULT_CANCELED, which
        // PayController.onCashierResult reports as a null pay type.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                finishActivity();
            }
        });

        tradeTitleView = (TextView) view.findViewById(R.id.trade_title);
        tradeTitleView.setText(title);
        tradePriceView = (TextView) view.findViewById(R.id.trade_price);
        tradePriceView.setText(formatAmount(amount));

        toolAdapter = new DranoNexAdapter(getActivity());
        toolListView = (ListView) view.findViewById(android.R.id.list);
        toolListView.setAdapter(toolAdapter);
        // Selection state lives in the adapter; tapping a row toggles it there, and the pay button
        // reads it back through getSelectedItem.
        toolListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toolAdapter.toggleView(position);
            }
        });

        payButton = (Button) view.findViewById(R.id.pay_button);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // RESULT_OK is returned even when nothing is selected, in which case the intent
                // carries no pay extras.
                PaymentToolsResponseInfo.CashierInfo selection = toolAdapter.getSelectedItem();
                if (selection != null) {
                    // These keys match the ones PayController.onCashierResult reads to build its
                    // IDranoNex.
                    intent.putExtra("key_pay_entry_string", selection.getEntryString());
                    intent.putExtra("key_pay_type", selection.getPayType());
                }
                getActivity().setResult(Activity.RESULT_OK, intent);
                finishActivity();
            }
        });

        // Starts in the loading state; loadCashierList, called later from onActivityCreated,
        // decides what replaces it.
        setContentVisible(false);
        loadingView = (GifAnimationProgressLayout) view.findViewById(R.id.loading_view);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.showLoading();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The key strings are the same ones PayController.startCashierActivity puts as extras;
        // missing keys leave title and cardType null and amount zero.
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("key_pay_title");
            amount = args.getLong("key_pay_amount");
            cashierList = args.getParcelable("key_cashier_list");
            cardType = args.getString("card_type");
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pay_tool_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadCashierList();
    }

    /**
     * Disposes the list whether it was created here or received from the arguments.
     */
    @Override
    public void onDestroy() {
        if (cashierList != null) {
            cashierList.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtil.setMarginHorizontal(payButton, R.dimen.button_common_horizontal_margin);
        ViewUtil.setMarginHorizontal(getView().findViewById(R.id.pay_tool_container), R.dimen.common_dialog_margin_horizontal);
    }
}
