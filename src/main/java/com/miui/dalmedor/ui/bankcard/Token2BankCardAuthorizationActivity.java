/*
 * Shows Token2BankCardAuthorizationFragment with the launch extras on a fresh start. After
 * recreation it finds the restored fragment by class instead of adding another.
 */
package com.miui.dalmedor.ui.bankcard;

import android.os.Bundle;

import app.bankcard2.Token2BankCardAuthorizationFragment;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

public class Token2BankCardAuthorizationActivity extends BaseActivity {
    private Token2BankCardAuthorizationFragment authorizationFragment;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle == null) {
            authorizationFragment = new Token2BankCardAuthorizationFragment();
            authorizationFragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, authorizationFragment, false);
            return;
        }

        // Restored state means the framework already re-added the fragment, so only the reference
        // is recovered.
        authorizationFragment = (Token2BankCardAuthorizationFragment) ViewUtils.findFragmentByClass(this, Token2BankCardAuthorizationFragment.class);
    }
}
