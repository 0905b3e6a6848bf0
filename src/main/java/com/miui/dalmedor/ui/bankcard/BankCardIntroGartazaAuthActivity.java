/*
 * Hosts BankCardIntroFragment as its content, passing along the launch intent's extras as its
 * arguments.
 */
package com.miui.dalmedor.ui.bankcard;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.bankcard2.BankCardIntroFragment;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

public class BankCardIntroGartazaAuthActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Fragment fragment = new BankCardIntroFragment();
        // The fragment reads whatever extras launched this activity, or gets null arguments when
        // there were none.
        fragment.setArguments(getIntent().getExtras());
        ViewUtils.replaceContentFragment(this, fragment, false);
    }
}
