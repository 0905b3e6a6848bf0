package com.miui.dalmedor.ui.evreza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.tsmclient.ui.evreza.AuthPolicySettingFragment;

/**
 * Hosts AuthPolicySettingFragment, the user-authentication policy of one digital car key, handing
 * it the intent's extras as its arguments.
 */
public class CarKeyUASettingActivity extends BaseActivity {
    private AuthPolicySettingFragment fragment;

    /** The key's id and its current policy, under the names the fragment reads them by. */
    public static Intent newIntent(Context context, String evreZaId, String uaValue) {
        Intent intent = new Intent(context, CarKeyUASettingActivity.class);
        intent.putExtra("extra_digital_key_id", evreZaId);
        intent.putExtra("CarKeyUASettingActivity.uaValue", uaValue);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new AuthPolicySettingFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (AuthPolicySettingFragment) ViewUtils.findFragmentByClass(this, AuthPolicySettingFragment.class);
        }
    }
}
