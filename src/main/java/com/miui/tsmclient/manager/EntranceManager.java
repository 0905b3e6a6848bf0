/*
 * Maps entry ids to this app's own activities by reading activity meta-data, and resolves incoming
 * intents to those activities. A process-wide singleton starts a background thread on creation
 * that scans the package's declared activities and fills the map. parse waits on the same monitor
 * until that scan signals completion, so callers can use it right away but may block. Each
 * activity's comma-separated entry_id meta-data becomes map keys, and its internal flag travels
 * with the activity name in the returned EntranceItem.
 */
package com.miui.tsmclient.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.util.LogUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class EntranceManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile EntranceManager sInstance;

    /**
     * Filled only by the loader thread before mLoaded is set under the monitor, and read only
     * after awaiting it, so the lock provides visibility; a later duplicate entry id overwrites
     * the earlier activity.
     */
    private Map<String, EntranceInfo> mEntranceMap = new HashMap<>();
    private WeakReference<Context> mContextReference;
    private boolean mLoaded;

    private EntranceManager(Context context) {
        mContextReference = new WeakReference<>(context.getApplicationContext());
        startLoad();
    }

    /**
     * The context of the first call decides which package is scanned; context arguments on later
     * calls are ignored.
     */
    public static EntranceManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (EntranceManager.class) {
                if (sInstance == null) {
                    sInstance = new EntranceManager(context);
                }
            }
        }
        return sInstance;
    }

    private void startLoad() {
        new Thread("EntranceManager startLoad") {
            @Override
            public void run() {
                init();
            }
        }.start();
    }

    private void init() {
        Context context = mContextReference.get();
        if (context == null) {
            return;
        }

        long start = System.currentTimeMillis();
        PackageManager pm = context.getPackageManager();
        try {
            // Activities are listed first and then fetched one by one with GET_META_DATA, because
            // this package query does not request meta-data.
            ActivityInfo[] activities = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                ComponentName compName = new ComponentName(context, info.name);
                ActivityInfo activityInfo = pm.getActivityInfo(compName, PackageManager.GET_META_DATA);
                parseActivityInfo(activityInfo);
            }
        } catch (Exception e) {
            LogUtils.e("EntranceManager init failed", e);
        }
        // Setting mLoaded and calling notifyAll under the lock wakes every thread blocked in
        // awaitLoadedLocked.
        synchronized (this) {
            mLoaded = true;
            notifyAll();
        }
        LogUtils.i("EntranceManager " + context.getPackageName() + " init: "
                + (System.currentTimeMillis() - start));
    }

    private void parseActivityInfo(ActivityInfo info) {
        Bundle data = info.metaData;
        if (data == null) {
            return;
        }

        String entryIdString = data.getString("entry_id");
        if (TextUtils.isEmpty(entryIdString)) {
            return;
        }

        boolean internal = data.getBoolean("internal", false);
        // For example, "a, b,,c" yields keys a, b and c, each mapped to a new EntranceInfo for
        // this activity; pieces that are empty after trimming are skipped.
        String[] entryIds = entryIdString.split(",");
        for (String entryId : entryIds) {
            entryId = entryId.trim();
            if (!TextUtils.isEmpty(entryId)) {
                mEntranceMap.put(entryId, new EntranceInfo(info.name, internal));
            }
        }
    }

    private void awaitLoadedLocked() {
        synchronized (this) {
            // The loop guards against spurious wakeups; after an interrupt, the flag is set again
            // and waiting continues.
            while (!mLoaded) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public EntranceItem parse(Intent intent, String[] uriPrefixes) {
        if (intent == null) {
            return null;
        }

        Uri uri = intent.getData();
        LogUtils.d("EntranceManager parse intent, data:" + uri);
        if (uri == null) {
            return null;
        }

        // Every non-empty prefix must match the URI's scheme and authority, and a single mismatch
        // rejects the intent; a null array or empty prefixes apply no filter.
        if (uriPrefixes != null) {
            for (String uriPrefix : uriPrefixes) {
                if (!isPassFilter(uri, uriPrefix)) {
                    return null;
                }
            }
        }

        // Waits for loading only after the cheap checks, so rejected intents never block.
        awaitLoadedLocked();

        // A missing id parameter gives a null key, which finds nothing because keys come only from
        // non-empty ids, so parse returns null.
        String entryId = uri.getQueryParameter("id");
        EntranceInfo entranceInfo = mEntranceMap.get(entryId);
        if (entranceInfo == null) {
            return null;
        }

        // Missing extras become an empty bundle, so an EntranceItem always carries a non-null
        // bundle.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        return new EntranceItem(entryId, entranceInfo, extras);
    }

    private boolean isPassFilter(Uri uri, String uriPrefix) {
        boolean result = true;
        do {
            if (TextUtils.isEmpty(uriPrefix)) {
                break;
            }
            Uri uri2 = Uri.parse(uriPrefix);
            result = TextUtils.equals(uri2.getScheme(), uri.getScheme()) &&
                    TextUtils.equals(uri2.getAuthority(), uri.getAuthority());
        } while (false);
        return result;
    }

    public static class EntranceItem {
        private EntranceInfo mEntranceInfo;
        private String mId;
        private Bundle mExtras;

        EntranceItem(String id, EntranceInfo entranceInfo, Bundle extra) {
            mId = id;
            mEntranceInfo = entranceInfo;
            mExtras = extra;
        }

        public String getId() {
            return mId;
        }

        public String getActivityName() {
            return mEntranceInfo.getActivityName();
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public boolean isInternal() {
            return mEntranceInfo.isInternal();
        }
    }

    private static class EntranceInfo {
        private boolean mIsInternal;
        private String mActivityName;

        EntranceInfo(String activityName, boolean isInternal) {
            mActivityName = activityName;
            mIsInternal = isInternal;
        }

        public String getActivityName() {
            return mActivityName;
        }

        public boolean isInternal() {
            return mIsInternal;
        }
    }

    /**
     * The values 0 and -1 equal Activity.RESULT_CANCELED and RESULT_OK, and 1 equals
     * Activity.RESULT_FIRST_USER.
     */
    public static class ResultCode {
        public static final int RESULT_CODE_CANCELED = 0;
        public static final int RESULT_CODE_INVALID_DATA = 1;
        public static final int RESULT_CODE_OK = -1;

        private ResultCode() {
        }
    }
}
