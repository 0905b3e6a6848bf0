/*
 * Maps entry ids to this app's activities, as declared in manifest meta-data, and resolves
 * incoming URI intents against them. The singleton's constructor starts a thread that scans each
 * activity's meta-data into the entries map, then sets ready and notifies waiters. parseIntent
 * checks the URI against allowed schemes and authorities, waits for loading to finish, then looks
 * up the id query parameter. Setting and reading ready under this object's monitor makes the map
 * filled on the loader thread visible to callers.
 */
package app.entrance;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class EntranceManager {

    private static volatile EntranceManager instance;

    /**
     * Written only by the loader thread before ready is set, and read only after awaitReady, so it
     * needs no further locking.
     */
    private Map<String, EntranceInfo> entries = new HashMap<>();
    /**
     * Holds the application context rather than the caller's, so the singleton does not pin an
     * activity.
     */
    private WeakReference<Context> appContext;

    private boolean ready;

    private EntranceManager(Context context) {
        appContext = new WeakReference<>(context.getApplicationContext());
        startLoad();
    }

    /**
     * Blocks until loadEntries has set ready, whether loading succeeded or failed. An interrupt is
     * set again on the thread but does not end the wait.
     */
    private void awaitReady() {
        synchronized (this) {
            while (!ready) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Double-checked lazy singleton, where volatile makes other threads see a fully constructed
     * instance. Only the context from the first call is used.
     */
    public static EntranceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (EntranceManager.class) {
                if (instance == null) {
                    instance = new EntranceManager(context);
                }
            }
        }
        return instance;
    }

    private void loadEntries() {
        Context context = appContext.get();
        if (context == null)
            return;
        long start = System.currentTimeMillis();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);

            ActivityInfo[] activityInfos = packageInfo.activities;
            // Package info fetched with GET_ACTIVITIES carries no meta-data, so each activity is
            // fetched again with GET_META_DATA.
            for (ActivityInfo info : activityInfos) {
                ActivityInfo metaInfo = pm.getActivityInfo(
                        new ComponentName(context, info.name), PackageManager.GET_META_DATA);
                registerEntry(metaInfo);
            }
        } catch (Exception e) {
            Logger.error("EntranceManager init failed", e);
        }
        synchronized (this) {
            ready = true;
            notifyAll();
        }
        Logger.info("EntranceManager " + context.getPackageName() + " init: " + (System.currentTimeMillis() - start));
    }

    private boolean matchesUri(Uri entranceUri, String sourceUriString) {
        if (TextUtils.isEmpty(sourceUriString))
            return true;

        Uri sourceUri = Uri.parse(sourceUriString);

        return TextUtils.equals(sourceUri.getScheme(), entranceUri.getScheme())
                && TextUtils.equals(sourceUri.getAuthority(), entranceUri.getAuthority());
    }

    /**
     * entry_id may list several comma-separated ids. Each trimmed, non-empty id maps to this
     * activity, and a later activity with the same id replaces the earlier one. For example, " a,
     * b,," registers a and b.
     */
    private void registerEntry(ActivityInfo info) {
        Bundle metaData = info.metaData;
        if (metaData == null) {
            return;
        }
        String entryId = metaData.getString("entry_id");
        if (TextUtils.isEmpty(entryId))
            return;
        boolean internal = metaData.getBoolean("internal", false);
        String[] entryIds = entryId.split(",");
        for (String id : entryIds) {
            id = id.trim();
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            EntranceInfo entranceInfo = new EntranceInfo(info.name, internal);
            entries.put(id, entranceInfo);
        }
    }

    private void startLoad() {
        Thread thread = new Thread("EntranceManager startLoad") {
            @Override
            public void run() {
                loadEntries();
            }
        };
        thread.start();
    }

    public EntranceResult parseIntent(Intent intent, String[] allowedUrls) {
        if (intent == null)
            return null;

        Uri uri = intent.getData();
        Logger.debug("EntranceManager parse intent, data:" + uri);
        if (uri == null) {
            return null;
        }

        // The URI must match every allowed entry, and a null array skips the check.
        if (allowedUrls != null) {
            for (String url : allowedUrls) {
                if (!matchesUri(uri, url)) {
                    return null;
                }
            }
        }

        // The URI checks come first, so a rejected intent returns without waiting for the load.
        awaitReady();

        // A missing id parameter gives null, which finds nothing because registerEntry never
        // stores a null key.
        String entryId = uri.getQueryParameter("id");
        EntranceInfo info = entries.get(entryId);
        if (info == null) {
            return null;
        }

        Bundle extras = intent.getExtras();
        // An intent without extras gets an empty Bundle, so getExtras on the result is never null.
        if (extras == null)
            extras = new Bundle();
        return new EntranceResult(entryId, info, extras);
    }

    public static class EntranceResult {

        private String entryId;
        private EntranceInfo info;
        private Bundle extras;

        EntranceResult(String entryId, EntranceInfo info, Bundle extras) {
            this.entryId = entryId;
            this.info = info;
            this.extras = extras;
        }

        /**
         * Returns the matched activity's class name from the manifest, not the id taken from the
         * URI.
         */
        public String getEntryId() {
            return info.getName();
        }

        public Bundle getExtras() {
            return extras;
        }

    }

    private static class EntranceInfo {
        private String name;
        private boolean internal;

        EntranceInfo(String name, boolean internal) {
            this.name = name;
            this.internal = internal;
        }

        public String getName() {
            return name;
        }
    }
}
