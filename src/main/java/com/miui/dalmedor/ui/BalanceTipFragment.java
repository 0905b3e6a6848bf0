/*
 * Lets the user type a whole-number balance between 1 and 100 and returns it to the launching
 * activity. Cancel sets RESULT_CANCELED, while confirm parses the text and sends a valid value
 * back under BalanceTipActivity.KEY_BALANCE with RESULT_OK before the screen finishes. Empty,
 * non-numeric or out-of-range input shows an error toast and keeps the screen open.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.dalmedor.R;
import com.miui.tsmclient.ui.BaseFragment;
import com.miui.dalmedor.ui.widget.SafeEditText;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.UiUtils;

public class BalanceTipFragment extends BaseFragment {
    private SafeEditText mBalanceEditText;

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.balance_tip_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView(view);
    }

    private void initView(final View root) {
        mBalanceEditText = root.findViewById(R.id.et_balance);

        root.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish() so the cancel reaches the caller when the
                // activity closes.
                getActivity().setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        root.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String balanceStr = mBalanceEditText.getText().toString();
                if (TextUtils.isEmpty(balanceStr)) {
                    UiUtils.showToast(getActivity(), getString(R.string.card_detail_more_settings_balance_tips_error));
                    return;
                }

                try{
                    int balance = Integer.parseInt(balanceStr);
                    // Bounds are inclusive: 1 and 100 pass, while 0 or 101 clear the field and
                    // show the toast.
                    if (balance < 1 || balance > 100) {
                        mBalanceEditText.setText("");
                        UiUtils.showToast(getActivity(), getString(R.string.card_detail_more_settings_balance_tips_error));
                        return;
                    }

                    Intent intent = new Intent();
                    // The balance is stored as an int extra, so it must be read with an int
                    // getter.
                    intent.putExtra(BalanceTipActivity.KEY_BALANCE, balance);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    finish();
                } catch (NumberFormatException e) {
                    LogUtils.e("parseInt error", e);
                    mBalanceEditText.setText("");
                    UiUtils.showToast(getActivity(), getString(R.string.card_detail_more_settings_balance_tips_error));
                }
            }
        });
    }
}
