package com.miui.tsmclient.ui;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Asks for the SMS code that confirms an operation on a card; ValidateSmsFragment does the work.
 * The extra "validate_sms_request_type" says which operation (a TransferAction).
 */
public class ValidateSmsActivity extends BaseActivity {
    private ValidateSmsFragment validateSmsFragment;

    /** The operations an SMS code confirms. */
    public enum TransferAction {
        TRANSFER_OUT,
        BIND_BANK_CARD
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            validateSmsFragment = new ValidateSmsFragment();
            validateSmsFragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, validateSmsFragment, false);
            return;
        }
        validateSmsFragment = (ValidateSmsFragment) ViewUtils.findFragmentByClass(this, ValidateSmsFragment.class);
    }
}
