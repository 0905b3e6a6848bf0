/*
 * Hosts the double-press power key guide dialog and has no screen content of its own. The intent
 * extras become the dialog's arguments, and the activity finishes as soon as the dialog is
 * dismissed.
 */
package com.miui.dalmedor.ui.settings;

import android.content.DialogInterface;
import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.util.ViewUtils;

public class DoublePressPowerGuideActivity extends BaseActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.noOp(this);
        DoublePressPowerGuideFragment df = new DoublePressPowerGuideFragment();
        Bundle arg = getIntent().getExtras();
        df.setArguments(arg);
        // Without this listener the activity would stay open after its only dialog has closed.
        df.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                DoublePressPowerGuideActivity.this.finish();
            }
        });
        DialogUtils.showDialogAllowingStateLoss(df, getSupportFragmentManager(), "miuix");
    }
}
