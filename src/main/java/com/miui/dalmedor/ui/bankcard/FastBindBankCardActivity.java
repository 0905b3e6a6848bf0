/*
 * On a fresh start it shows one of two fast-bind bank-card fragments, chosen by the
 * isSupportToken2 extra. After recreation it picks up whichever of them the framework restored in
 * the content view.
 */
package com.miui.dalmedor.ui.bankcard;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

public class FastBindBankCardActivity extends BaseActivity {
    /**
     * At most one of these two fields is set by onCreate.
     */
    private com.miui.tsmclient.ui.bankcard.FastBindBankCardFragment fastBindFragment;
    private app.bankcard2.Token2FastBindBankCardFragment fastBindFragment2;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle extras;
        // A missing intent or missing extras end as an empty bundle, so isSupportToken2 reads
        // false and the non-token2 fragment is used.
        if (getIntent() == null) {
            extras = new Bundle();
        } else {
            extras = getIntent().getExtras();
        }
        // Fragments are only added on a fresh start; a restored activity reuses the fragment the
        // framework brings back.
        if (bundle == null) {
            if (extras == null) {
                extras = new Bundle();
            }
            if (extras.getBoolean("isSupportToken2")) {
                fastBindFragment2 = new app.bankcard2.Token2FastBindBankCardFragment();
                fastBindFragment2.setArguments(extras);
                ViewUtils.replaceContentFragment(this, fastBindFragment2, false);
                return;
            }
            fastBindFragment = new com.miui.tsmclient.ui.bankcard.FastBindBankCardFragment();
            fastBindFragment.setArguments(extras);
            ViewUtils.replaceContentFragment(this, fastBindFragment, false);
            return;
        }
        // If the content fragment is neither type, or there is none, both fields stay null.
        Fragment contentFragment = ViewUtils.getContentFragment(this);
        if (contentFragment instanceof com.miui.tsmclient.ui.bankcard.FastBindBankCardFragment) {
            fastBindFragment = (com.miui.tsmclient.ui.bankcard.FastBindBankCardFragment) contentFragment;
        } else if (contentFragment instanceof app.bankcard2.Token2FastBindBankCardFragment) {
            fastBindFragment2 = (app.bankcard2.Token2FastBindBankCardFragment) contentFragment;
        }
    }
}
