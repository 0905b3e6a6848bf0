/*
 * Dialog that lets the user type a custom recharge amount in whole units. It checks the amount
 * against the CustomFeeInfo passed in the arguments and reports the result to the activity-scoped
 * RechargeViewModel. A valid amount is stored on the fee object and published, while cancelling or
 * dismissing publishes null. The confirm button's click handler is replaced after the dialog is
 * shown, so an invalid entry keeps the dialog open. The activity finishes when the arguments or
 * the fee info are missing or invalid.
 */
package com.miui.dalmedor.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CustomFeeInfo;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.viewmodel.RechargeViewModel;

public class CustomFeeDialogFragment extends DialogFragment {
    private EditText amountInput;
    private Button confirmButton;
    private CustomFeeInfo customFee;
    private miuix.appcompat.app.AlertDialog dialog;
    private RechargeViewModel viewModel;

    private void setupAmountInput(View view) {
        amountInput = (EditText) view.findViewById(R.id.et_custom_fee);
        amountInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // The hint shows the bounds in whole units; for example, a minimum of 500 cents is shown
        // as 5.
        amountInput.setHint(getString(R.string.nextpay_custom_fee_dialog_intput_tips, Integer.valueOf(customFee.getMinFee() / 100), Integer.valueOf(customFee.getMaxFee() / 100)));
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Confirm is enabled only while the field has text.
                if (TextUtils.isEmpty(s)) {
                    confirmButton.setEnabled(false);
                } else {
                    confirmButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Publishing null tells observers that no custom fee was chosen.
     */
    private void onCancelClicked(DialogInterface dialog, int which) {
        viewModel.setCustomFee(null);
    }

    private void onDismissed(DialogInterface dialog) {
        viewModel.setCustomFee(null);
    }

    private void onConfirmClicked(View view) {
        String str = amountInput.getText().toString();
        try {
            // The input is in whole units, fees are stored in cents
            int i = Integer.parseInt(str) * 100;
            // On a valid amount the fee is published and the dialog closes. Otherwise a toast says
            // whether the amount is below or above the allowed range, and the field is cleared,
            // which also disables confirm again.
            if (customFee.isValidSection(i)) {
                customFee.setRechargeFee(i);
                viewModel.setCustomFee(customFee);
                dismiss();
            } else {
                Toast.makeText(getActivity(), customFee.isLessValidSection(i) ? R.string.nextpay_card_issue_fee_less_tip : R.string.nextpay_card_issue_fee_over_tip, Toast.LENGTH_SHORT).show();
                amountInput.setText("");
            }
        } catch (NumberFormatException e) {
            Logger.w("CustomFeeFragment throw a NumberFormatException, " + e);
            Toast.makeText(getActivity(), R.string.nextpay_card_issue_fee_over_tip, Toast.LENGTH_SHORT).show();
            amountInput.setText("");
        }
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            getActivity().finish();
            return;
        }

        customFee = (CustomFeeInfo) arguments.getParcelable("custom_fee_info");
        // finish() does not stop this method, so execution continues into onCreate with whatever
        // customFee holds.
        if (customFee == null || !customFee.isValid()) {
            getActivity().finish();
        }
    }

    private Dialog createCustomFeeDialog() {
        miuix.appcompat.app.AlertDialog.Builder builder = new miuix.appcompat.app.AlertDialog.Builder(getActivity(), R.style.DalmeDor_AlertDialog_Theme_DayNight);
        builder.setTitle(R.string.nextpay_card_custom_issue_item_custom);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.nextpay_custom_fee_fragment, null);
        builder.setView(view);
        setupAmountInput(view);
        builder.setNegativeButton(R.string.cancel, this::onCancelClicked);
        // A null listener here, with the button fetched after show(), keeps the builder from
        // dismissing the dialog on every tap. The button exists only after the dialog is shown.
        builder.setPositiveButton(R.string.confirm, null);
        builder.setOnCancelListener(this::onDismissed);
        builder.setShowSoftInput(true);
        dialog = builder.create();
        dialog.show();

        dialog.setCanceledOnTouchOutside(false);
        // -1 is DialogInterface.BUTTON_POSITIVE.
        confirmButton = dialog.getButton(-1);
        confirmButton.setOnClickListener(this::onConfirmClicked);
        // Confirm starts disabled because the field starts empty.
        confirmButton.setEnabled(false);

        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        onDismissed(dialogInterface);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
        // The view model is scoped to the activity, so the host screen sees the fee set here.
        viewModel = new ViewModelProvider(getActivity()).get(RechargeViewModel.class);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return createCustomFeeDialog();
    }
}
