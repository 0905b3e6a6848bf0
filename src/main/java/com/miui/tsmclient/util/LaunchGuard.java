package com.miui.tsmclient.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.miui.dalmedor.util.Logger;

/**
 * Keeps the launcher from starting the app a second time over a task that already runs it: such
 * a launch is intercepted and its activity finished, so the running task comes forward as it is.
 */
public final class LaunchGuard {
    private static boolean installed;

    private LaunchGuard() {
    }

    public static void install(Application application) {
        installed = application != null;
    }

    /**
     * Whether the activity is such a second launch; it is then finished.
     */
    public static boolean interceptLaunch(Activity activity) {
        if (!installed || activity == null || activity.isTaskRoot()) {
            return false;
        }
        Intent intent = activity.getIntent();
        if (intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            Logger.i("LaunchGuard", "launcher start over a running task, finish " + activity.getClass().getSimpleName());
            activity.finish();
            return true;
        }
        return false;
    }
}
