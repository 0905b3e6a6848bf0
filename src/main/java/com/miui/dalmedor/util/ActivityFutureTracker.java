/*
 * Ties pending account-manager requests to the activity that started them, so they can be
 * cancelled when that activity is destroyed. One shared instance keeps a map from an activity's
 * hash code to its list of futures. addFuture fills the map and the destroy callback drains it.
 * register must be called with the application before destroy events can reach the callback, and
 * both paths lock the same instance.
 */
package com.miui.dalmedor.util;

import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class ActivityFutureTracker {
    /**
     * Keyed by Activity.hashCode(). Each list holds futures in the order they were added,
     * including ones that have already finished.
     */
    private SparseArray<List<AccountManagerFuture<Bundle>>> pendingFutures = new SparseArray<>();

    private static final ActivityFutureTracker INSTANCE = new ActivityFutureTracker();

    private ActivityFutureTracker() {
        // empty
    }

    public static ActivityFutureTracker getInstance() {
        return INSTANCE;
    }

    /**
     * If this is not called before tracked activities are destroyed, their futures are never
     * cancelled.
     */
    public void register(Application app) {
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks(){

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Uses the same monitor as addFuture, so the map is never read and written at once.
            synchronized (ActivityFutureTracker.this) {
                int key = activity.hashCode();
                List<AccountManagerFuture<Bundle>> futures = pendingFutures.get(key);
                if (futures != null) {
                    for (AccountManagerFuture<Bundle> future : futures) {
                        // Null entries and finished futures are skipped. cancel(true) also
                        // interrupts a request that is still running.
                        if (future != null && !future.isDone()) {
                            future.cancel(true);
                        }
                    }
                    // Dropping the key releases the destroyed activity's futures.
                    pendingFutures.remove(key);
                }
            }
        }
    };

    public void addFuture(Activity activity, AccountManagerFuture<Bundle> future) {
        synchronized (ActivityFutureTracker.this) {
            List<AccountManagerFuture<Bundle>> futures = pendingFutures.get(activity.hashCode());
            // An activity's first future gets a fresh list, which the put below stores. For an
            // existing list the put stores the same object again.
            if (futures == null) {
                futures = new ArrayList<>();
            }
            futures.add(future);
            pendingFutures.put(activity.hashCode(), futures);
        }
    }
}
