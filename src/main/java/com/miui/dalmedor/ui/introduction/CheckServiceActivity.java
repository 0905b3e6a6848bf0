/*
 * Hosts a CheckServiceFragment that checks whether the service can be used, then opens the next
 * screen and passes that screen's result back to its own caller. The intent extras go both to the
 * fragment and on to the next screen.
 */
package com.miui.dalmedor.ui.introduction;

import android.content.Intent;
import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.ui.IssuedTransCardListActivity;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtils;

public class CheckServiceActivity extends BaseActivity {
    private CheckServiceFragment checkFragment;
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.log("CheckServiceActivity is launched");
        super.onCreate(savedInstanceState);

        extras = getIntent().getExtras();
        checkFragment = new CheckServiceFragment();
        checkFragment.setArguments(extras);
        // The listener is set before the fragment is added; without it the fragment would finish
        // its check without opening any next screen.
        checkFragment.setOnServiceAvailableListener(serviceListener);
        ViewUtils.replaceContentFragment(this, checkFragment, false);
    }

    @Override
    public void onBackPressed() {
        // Calls the fragment's hook, which also drops any running service query, before the normal
        // back handling.
        if (checkFragment != null)
            checkFragment.onAccountBound();
        super.onBackPressed();
    }

    private CheckServiceFragment.OnServiceAvailableListener serviceListener
            = new CheckServiceFragment.OnServiceAvailableListener() {
        @Override
        public void onAvailable(boolean hasUncompleted) {
            // Pending business opens the issued card list with request code 2; otherwise the
            // introduction opens with request code 1.
            Class<?> target = hasUncompleted ? IssuedTransCardListActivity.class
                    : TrafficIntroActivity.class;
            Intent intent = new Intent(getApplicationContext(), target);
            if (extras != null) {
                intent.putExtras(extras);
            }
            startActivityForResult(intent, hasUncompleted ? 2 : 1);
            // Zero animations make the switch to the next screen appear instant.
            overridePendingTransition(0, 0);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log("CheckServiceActivity onActivityResult requestCode:" + requestCode
                + ", resultCode:" + resultCode);
        // Any result, whatever its request code, is passed through unchanged and this screen
        // closes.
        setResult(resultCode, data);
        finish();
    }
}
