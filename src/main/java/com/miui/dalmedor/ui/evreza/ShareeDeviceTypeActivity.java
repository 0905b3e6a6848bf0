package com.miui.dalmedor.ui.evreza;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;

/**
 * Asks which kind of device the key is shared to (phone or wearable) in ShareeTypeDialogFragment,
 * which gets the intent's extras and finishes this activity on either button.
 */
public class ShareeDeviceTypeActivity extends BaseActivity {
    private static final String TAG_DIALOG = "ShareeTypeDialogFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the restored dialog is shown again by the fragment manager.
        if (savedInstanceState == null) {
            ShareeTypeDialogFragment dialog = new ShareeTypeDialogFragment();
            dialog.setArguments(getIntent().getExtras());
            dialog.show(getSupportFragmentManager(), TAG_DIALOG);
        }
    }
}
