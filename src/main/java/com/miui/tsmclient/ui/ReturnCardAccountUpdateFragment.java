/*
 * Collects a name, a payment account and a phone number for a card return, and keeps the next
 * button enabled only while all three are filled in, with the phone at exactly 11 characters. Each
 * text watcher updates its own flag and then recomputes the button state from all three flags, so
 * those flags are the state the listeners share. Tapping next opens a confirm dialog that cannot
 * be cancelled. Its positive button packs the three texts into a ReturnCardPayAccountExtra, sets
 * RESULT_OK on the activity and finishes it. Both dialog buttons log a click event.
 */
package com.miui.tsmclient.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.miui.tsmclient.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.dalmedor.entity.ReturnCardPayAccountExtra;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;

public class ReturnCardAccountUpdateFragment extends BaseCardFragment {
    /**
     * Key under which the confirmed ReturnCardPayAccountExtra is put into the result intent; the
     * caller reads the extra back with this same key.
     */
    public static final String EXTRA_RETURN_CARD_PAY_ACCOUNT_INFO = "return_card_pay_account_info";

    private TextView mBtnNext;
    private EditText mEditName;
    private EditText mEditPayAccount;
    private EditText mEditPhoneNumber;
    /**
     * One flag per field, each written only by that field's text watcher; all start false and only
     * handleBtnEnabled reads them.
     */
    private boolean hasInputName;
    private boolean hasInputPayAccount;
    private boolean hasInputPhone;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.return_card_account_update_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        // initView looks up children of the inflated layout, so it runs here, once the view passed
        // in exists.
        initView(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SensorsAnalyticManager.SensorsParamsBuilder paramsBuilder = new SensorsAnalyticManager.SensorsParamsBuilder();
        // Logs a screen view; when mCardInfo is unset the card name is sent as the literal string
        // "null".
        paramsBuilder.put("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                .put("tsm_screenName", "alipayInfo");
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", paramsBuilder);
    }

    private void initView(View view) {
        mEditName = view.findViewById(R.id.edit_name);
        mEditPayAccount = view.findViewById(R.id.edit_account);
        mEditPhoneNumber = view.findViewById(R.id.edit_phone_number);
        mBtnNext = view.findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog and its listeners are built anew on every tap of the next button.
                AlertDialogFragment dialogFragment = new AlertDialogFragment.Builder(1)
                        .setCancelable(false)
                        .setTitle(getContext().getString(R.string.good_card_return_card_account_confirm_title))
                        .setMessage(getContext().getString(R.string.good_card_return_card_account_confirm_content)).build();
                dialogFragment.setPositiveButtonRes(R.string.good_card_return_card_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no attached activity, no result is set and nothing finishes, but
                        // the click below is still logged.
                        if (getActivity() != null) {
                            Intent data = new Intent();
                            // The three texts are taken as plain strings at the moment of
                            // confirmation; nothing here trims or checks them beyond the button
                            // gating.
                            ReturnCardPayAccountExtra extra = new ReturnCardPayAccountExtra(mEditName.getText().toString(),
                                    mEditPayAccount.getText().toString(), mEditPhoneNumber.getText().toString());
                            data.putExtra(EXTRA_RETURN_CARD_PAY_ACCOUNT_INFO, extra);
                            // The result must be set before finish so the caller receives
                            // RESULT_OK together with the extra.
                            getActivity().setResult(Activity.RESULT_OK, data);
                            getActivity().finish();
                        }

                        SensorsAnalyticManager.SensorsParamsBuilder paramsBuilder = new SensorsAnalyticManager.SensorsParamsBuilder();
                        // Confirming logs tsm_isConfirmAlipay as "0", while the modify button
                        // below logs "1" under the same click id.
                        paramsBuilder.put("tsm_clickId", "submitAlipay")
                                .put("tsm_isConfirmAlipay", "0")
                                .put("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                                .put("tsm_screenName", "alipayInfo");
                        SensorsAnalyticManager.recordEvent("tsm_pageClick", paramsBuilder);
                    }
                });
                // The modify choice only logs; the fields keep their text so the user can edit and
                // tap next again.
                dialogFragment.setNegativeButtonRes(R.string.good_card_return_card_to_modify, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SensorsAnalyticManager.SensorsParamsBuilder paramsBuilder = new SensorsAnalyticManager.SensorsParamsBuilder();
                        paramsBuilder.put("tsm_clickId", "submitAlipay")
                                .put("tsm_isConfirmAlipay", "1")
                                .put("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                                .put("tsm_screenName", "alipayInfo");
                        SensorsAnalyticManager.recordEvent("tsm_pageClick", paramsBuilder);
                    }
                });
                DialogUtils.showDialogAllowingStateLoss(dialogFragment, getActivity().getSupportFragmentManager(), null);
            }
        });
        mEditName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty name counts, even a single space.
                hasInputName = s.length() > 0;
                handleBtnEnabled();
            }
        });
        mEditPayAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // As with the name, one character is enough to set the account flag.
                hasInputPayAccount = s.length() > 0;
                handleBtnEnabled();
            }
        });
        mEditPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an exact length of 11 counts: a 10- or 12-character entry clears the flag
                // and disables the button; the characters themselves are not checked here.
                hasInputPhone = s.length() == 11;
                handleBtnEnabled();
            }
        });
    }

    private void handleBtnEnabled() {
        // Example: name "A", any account, and an 11-character phone enable the button; deleting
        // one phone character leaves 10, so hasInputPhone turns false and the button is disabled
        // again.
        mBtnNext.setEnabled(hasInputName && hasInputPayAccount && hasInputPhone);
    }
}
