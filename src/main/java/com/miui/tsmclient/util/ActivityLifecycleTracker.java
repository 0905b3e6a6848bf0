/*
 * Tracks whether any of the app's activities is visible by counting start and stop callbacks from
 * the Application, and tells listeners when that count leaves zero or returns to it. register must
 * be called with the Application before any counting happens. addListener can be called at any
 * time. A single shared instance holds the counters and the listener list, and listeners run on
 * the thread that delivers the lifecycle callbacks.
 */
package com.miui.tsmclient.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleTracker {
    private static final ActivityLifecycleTracker instance = new ActivityLifecycleTracker();

    /**
     * Number of activities between onActivityStarted and onActivityStopped; zero means no activity
     * of the app is visible.
     */
    private int startedActivityCount;
    /**
     * Number of activities created and not yet destroyed.
     */
    private int createdActivityCount;

    /**
     * Copy-on-write, so a listener added while a notification loop runs does not disturb it; that
     * loop keeps iterating over the old snapshot.
     */
    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            handleStarted();
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            handleStopped();
        }

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
            createdActivityCount++;
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            createdActivityCount--;
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
        }
    };

    private ActivityLifecycleTracker() {}

    public static ActivityLifecycleTracker getInstance() {
        return instance;
    }

    private void handleStopped() {
        // The count is checked before it is decremented, so a value of 1 means this stop removes
        // the last visible activity. Example: with two activities started, the first stop sees 2,
        // notifies nobody and leaves 1; the second stop sees 1, tells listeners false and leaves
        // 0.
        if (startedActivityCount == 1) {
            for (ForegroundListener listener : listeners) {
                // addListener accepts null and the list stores it, so null entries are skipped
                // here.
                if (listener != null) {
                    listener.onForegroundChanged(false);
                }
            }
        }
        startedActivityCount--;
    }

    private void handleStarted() {
        // The count is checked before it is incremented, so only the 0 to 1 step reports true;
        // starting a second activity while one is visible notifies nobody.
        if (startedActivityCount == 0) {
            for (ForegroundListener listener : listeners) {
                if (listener != null) {
                    listener.onForegroundChanged(true);
                }
            }
        }
        startedActivityCount++;
    }

    public void addListener(ForegroundListener foregroundListener) {
        listeners.add(foregroundListener);
    }

    /**
     * Until this runs, both counters stay at zero and no listener is ever called.
     */
    public void register(Application application) {
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public interface ForegroundListener {
        void onForegroundChanged(boolean isInForeground);
    }
}
