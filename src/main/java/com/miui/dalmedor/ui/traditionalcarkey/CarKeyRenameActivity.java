/*
 * Hosts the card rename screen and sends the back key to the fragment, which sets the activity
 * result before finishing.
 */
package com.miui.dalmedor.ui.traditionalcarkey;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

public class CarKeyRenameActivity extends BaseActivity {
    private CarKeyRenameFragment fragment;

    @Override
    public void onBackPressed() {
        // The field is null only when no rename fragment was found after recreation, and then the
        // default back handling runs.
        if (fragment == null) {
            super.onBackPressed();
        } else {
            fragment.onAccountBound();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start builds the fragment from the intent extras. After recreation the restored
        // one is found again, so back presses still reach it.
        if (savedInstanceState == null) {
            fragment = new CarKeyRenameFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (CarKeyRenameFragment) ViewUtils.findFragmentByClass(this, CarKeyRenameFragment.class);
        }
    }
}
