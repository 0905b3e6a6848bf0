/*
 * Shows BankCardTypeFragment with the launch extras on a fresh start. After recreation it finds
 * the restored fragment by class instead of adding a duplicate.
 */
package com.miui.dalmedor.ui.bankcard;

import android.os.Bundle;

import app.bankcard2.BankCardTypeFragment;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

public class Token2SelectBankCardTypeActivity extends BaseActivity {
    private BankCardTypeFragment bankCardTypeFragment;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (bundle == null) {
            bankCardTypeFragment = new BankCardTypeFragment();
            bankCardTypeFragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, bankCardTypeFragment, false);
            return;
        }

        // Only the field is refilled here, because the framework has already restored the
        // fragment.
        bankCardTypeFragment = (BankCardTypeFragment) ViewUtils.findFragmentByClass(this, BankCardTypeFragment.class);
    }
}
