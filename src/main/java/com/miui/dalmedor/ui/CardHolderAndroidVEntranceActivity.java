/*
 * Entrance activity whose factory builds a launch intent that names CardPackageFragment and
 * carries the caller's referrer host.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.miui.tsmclient.util.AppUtils;

public class CardHolderAndroidVEntranceActivity extends CardHolderEntranceActivity {

    @NonNull
    public static Intent createIntent(Activity activity) {
        Intent intent = new Intent(activity, CardHolderAndroidVEntranceActivity.class);
        intent.putExtra("fragment_name", CardPackageFragment.class.getName());
        // The caller is taken from the launching activity's referrer host and stored under
        // callerPackageName.
        String callerPackageName = AppUtils.getReferrerHost(activity);
        intent.putExtra("callerPackageName", callerPackageName);
        return intent;
    }
}
