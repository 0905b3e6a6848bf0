/*
 * Shows the confirmation screen after automatic recharge is set up. The fragment's arguments
 * supply the deduction channel, merchant name, recharge amount and threshold. onViewCreated fills
 * a status line and four label rows from these values and from the card info held by the base
 * fragment. The done button reports RESULT_OK to the host activity and closes it, and the action
 * bar title is set once the activity exists.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.dalmedor.util.ViewUtils;

public class AutoRechargeSuccessFragment extends BaseCardFragment {

    private Button doneButton;
    private TextView statusDescView;
    private SingleLineItemView cardNameItem;
    private SingleLineItemView cardNumberItem;
    private SingleLineItemView deductChannelItem;
    private SingleLineItemView merchantNameItem;
    private String deductChannel;
    private String merchantName;
    private int customRechargeFee;
    private int threshold;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the two strings stay null and both amounts stay 0, so the rows show
        // empty values and the status line shows zero amounts.
        if (args != null) {
            deductChannel = args.getString("deductChannel");
            merchantName = args.getString("merchantName");
            customRechargeFee = args.getInt("customRechargeFee");
            threshold = args.getInt("threshold");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.auto_recharge_success_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        statusDescView = (TextView) view.findViewById(R.id.status_desc_tv);
        // Both amounts are divided by 100 with integer division, so a threshold of 1050 and a fee
        // of 2099 appear as 10 and 20 in the formatted text.
        statusDescView.setText(String.format(getString(R.string.auto_recharge_success_desc),
                threshold / 100, customRechargeFee / 100));

        cardNameItem = (SingleLineItemView) view.findViewById(R.id.riv_card_name);
        // mCardInfo comes from the base fragment and must be set by now; its name and number fill
        // the first two rows.
        cardNameItem.setValue(mCardInfo.mCardName);

        cardNumberItem = (SingleLineItemView) view.findViewById(R.id.riv_card_number);
        cardNumberItem.setValue(mCardInfo.mCardNo);

        merchantNameItem = (SingleLineItemView) view.findViewById(R.id.riv_merchant_name);
        merchantNameItem.setValue(merchantName);

        deductChannelItem = (SingleLineItemView) view.findViewById(R.id.riv_deduct_channel);
        deductChannelItem.setValue(deductChannel);

        doneButton = (Button) view.findViewById(R.id.layout_auto_recharge_done);
        doneButton.setOnClickListener(v -> onDoneClicked(v));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateAppBarTitle();
    }

    private void updateAppBarTitle() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.auto_recharge_title);
        }
    }

    private void onDoneClicked(View v) {
        // The result code is set before finishing so the caller receives RESULT_OK rather than the
        // default result.
        setResultCode(Activity.RESULT_OK);
        finishActivity();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // Keeps the done button's side margins in step with the common button margin whenever the
        // base class recomputes margins; doneButton must already be bound in onViewCreated.
        ViewUtils.setMarginHorizontal(doneButton, R.dimen.button_common_horizontal_margin);
    }

    protected boolean isTitleVisible() {
        return true;
    }
}
