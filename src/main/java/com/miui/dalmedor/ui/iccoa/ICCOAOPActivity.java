/*
 * Hosts a CarKeyPairingFragment as the whole screen and sends the back key to it; the fragment is
 * created once with the launch intent's extras and is looked up again after the activity is
 * recreated.
 */
package com.miui.dalmedor.ui.iccoa;

import android.os.Bundle;

import app.evreza.ui.CarKeyPairingFragment;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

public class ICCOAOPActivity extends BaseActivity {
    private CarKeyPairingFragment opFragment;

    @Override
    public void onBackPressed() {
        if (this.opFragment == null) {
            super.onBackPressed();
        } else {
            // While the fragment reference is set, the back key calls the fragment's
            // onAccountBound instead of the default back handling.
            this.opFragment.onAccountBound();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle == null) {
            this.opFragment = new CarKeyPairingFragment();
            this.opFragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, this.opFragment, false);
        } else {
            // With saved state the fragment manager has already restored the fragment, so only the
            // reference is reattached for onBackPressed.
            this.opFragment = (CarKeyPairingFragment) ViewUtils.findFragmentByClass(this, CarKeyPairingFragment.class);
        }
    }
}
