/*
 * Empties Glide's in-memory image cache each time ActivityLifecycleTracker reports that the app
 * has gone to the background. init must run first to store the Application and subscribe. The
 * Application is held only weakly, and clearing is skipped once it has been collected.
 */
package com.miui.tsmclient.util;

import android.app.Application;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;

public class GlideMemoryTrimmer {
    private static final GlideMemoryTrimmer instance = new GlideMemoryTrimmer();
    private WeakReference<Application> applicationRef;

    private GlideMemoryTrimmer() {}
    private void clearImageMemory() {
        Application application = applicationRef.get();
        if (application != null) {
            Glide.get(application).clearMemory();
        }
    }


    public static GlideMemoryTrimmer getInstance() {
        return instance;
    }

    private void handleForegroundChanged(boolean isInForeground) {
        if (!isInForeground) {
            clearImageMemory();
        }
    }

    public void init(Application application) {
        applicationRef = new WeakReference<>(application);
        ActivityLifecycleTracker.getInstance().addListener(isInForeground -> GlideMemoryTrimmer.this.handleForegroundChanged(isInForeground));
    }
}
