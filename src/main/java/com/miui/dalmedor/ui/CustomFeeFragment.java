/*
 * Dialog that takes a whole-unit amount, checks it against the range in the CustomFeeInfo passed
 * as the "custom_fee_info" argument, and returns the accepted amount to the host activity.
 * Arguments are read first, and if they are missing or invalid the host activity is finished. On
 * confirm, the text is scaled by 100 and range-checked. An accepted amount is stored and returned
 * with RESULT_OK; a rejected one brings a toast and a cleared field.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import androidx.fragment.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CustomFeeInfo;
import com.miui.dalmedor.ui.widget.SafeEditText;
import com.miui.dalmedor.util.LogUtils;

public class CustomFeeFragment extends DialogFragment {
    private SafeEditText mCustomFeeEditText;
    private Button mConfirmBtn;

    private CustomFeeInfo mCustomFeeInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nextpay_custom_fee_fragment, container, false);
        parseArguments();
        // Skips initView when the arguments held no fee info, returning the bare layout.
        if (mCustomFeeInfo == null) {
            return rootView;
        }
        initView(rootView);
        return rootView;
    }

    private void parseArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            getActivity().finish();
            return;
        }

        mCustomFeeInfo = (CustomFeeInfo) arguments.getParcelable("custom_fee_info");
        if (mCustomFeeInfo == null || !mCustomFeeInfo.isValid()) {
            getActivity().finish();
            return;
        }
    }

    private void initView(View rootView) {
        mCustomFeeEditText = (SafeEditText) rootView.findViewById(R.id.et_custom_fee);
        // Min and max are held in hundredths and shown in whole units by integer division, so a
        // max of 50099 appears as 500.
        mCustomFeeEditText.setHint(getString(R.string.nextpay_custom_fee_dialog_intput_tips,
                mCustomFeeInfo.getMinFee() / 100, mCustomFeeInfo.getMaxFee() / 100));
        mConfirmBtn = ((Button) rootView.findViewById(R.id.tv_confirm));
        mConfirmBtn.setEnabled(false);
        mCustomFeeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Any text enables confirm; whether it is a valid number is only checked on click.
                if (TextUtils.isEmpty(s)) {
                    mConfirmBtn.setEnabled(false);
                } else {
                    mConfirmBtn.setEnabled(true);
                }
            }
        });
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String feeText = mCustomFeeEditText.getText().toString();
                try {
                    // Converts whole units to hundredths, so "50" becomes 5000. Text that is not
                    // an integer, such as "1.5" or a number beyond int range, throws and is
                    // handled below.
                    int fee = Integer.parseInt(feeText) * 100;
                    if (mCustomFeeInfo.isValidSection(fee)) {
                        mCustomFeeInfo.setRechargeFee(fee);
                        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("custom_fee_info", mCustomFeeInfo));
                        getActivity().finish();
                    } else {
                        // For an amount out of range, isLessValidSection selects the too-low
                        // message and otherwise the too-high one is shown.
                        int tip = mCustomFeeInfo.isLessValidSection(fee) ? R.string.nextpay_card_issue_fee_less_tip : R.string.nextpay_card_issue_fee_over_tip;
                        Toast.makeText(getActivity(), tip, Toast.LENGTH_SHORT).show();
                        mCustomFeeEditText.setText("");
                    }
                } catch (NumberFormatException e) {
                    LogUtils.e("CustomFeeFragment throw a NumberFormatException, " + e);
                    // Input that cannot be parsed reuses the too-high message.
                    Toast.makeText(getActivity(), R.string.nextpay_card_issue_fee_over_tip, Toast.LENGTH_SHORT).show();
                    mCustomFeeEditText.setText("");
                }
            }
        });
    }
}
