/*
 * Runs Android runtime permission requests on behalf of a weakly held Fragment and routes the
 * answers back to a caller-supplied callback. A request method first checks current grants, stores
 * its callback as pending, and launches the system request with a fixed request code. The host
 * must forward onRequestPermissionsResult here for the callback to fire. Only one request may be
 * outstanding: while a callback is pending, new requests are answered at once with a denial or an
 * empty map.
 */
package com.miui.dalmedor.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import androidx.collection.ArrayMap;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class PermissionHelper {
    /**
     * Every request is launched with this code, and onRequestPermissionsResult ignores results
     * that carry any other code.
     */
    private static final int MIUI_PERMISSION_REQUEST_CODE = 0x5f;
    /**
     * At most one of the two pending callbacks is set at a time: each is stored just before a
     * launch, and its dispatcher clears it before invoking it.
     */
    private MultiPermissionCallback pendingMultiCallback;
    private SinglePermissionCallback pendingSingleCallback;
    private WeakReference<ComponentActivity> activityRef;
    private WeakReference<Fragment> fragmentRef;
    /**
     * Holds the rationale flag each permission had just before the last multi request, so that
     * putPermissionResult can compare it with the flag after the answer.
     */
    private final Map<String, Boolean> rationaleShown = new HashMap<>();

    /**
     * A denial is classified by the rationale flag now and the flag recorded before the request.
     * If the rationale is still shown, the state is provisional_denied. If it was shown before and
     * is not shown now (for example true before and false after a second denial), the state is
     * denied_ask_no_more. Otherwise it is permanent_denied.
     */
    private void putPermissionResult(@NonNull Activity activity, String perm, Map<String, PermissionResult> result, boolean isGranted) {
        PermissionResult res = new PermissionResult();
        if (isGranted) {
            res.setState("granted");
        } else {
            Boolean shown = rationaleShown.get(perm);
            if (activity.shouldShowRequestPermissionRationale(perm)) {
                res.setState("provisional_denied");
            } else if (shown != null && shown) {
                res.setState("denied_ask_no_more");
            } else {
                res.setState("permanent_denied");
            }
        }
        result.put(perm, res);
    }

    private void dispatchMultiResult(@NonNull String[] list, @NonNull int[] results) {
        ComponentActivity activity = getActivity();
        if (activity == null) return;

        // The pending callback is cleared before it is invoked, so the callback may start a new
        // request from inside onResults.
        MultiPermissionCallback callback = pendingMultiCallback;
        pendingMultiCallback = null;
        if (callback != null) {
            ArrayMap<String, PermissionResult> map = new ArrayMap<>();
            // Indexes results with the positions of list, so each permission is paired with the
            // grant code at the same index.
            for (int i = 0; i < list.length; i++) {
                String perm = list[i];
                int result = results[i];
                putPermissionResult(activity, perm, map, result == PackageManager.PERMISSION_GRANTED);
            }
            callback.onResults(map);
        }
    }

    private void dispatchSingleResult(@NonNull String[] list, @NonNull int[] results) {
        SinglePermissionCallback callback = pendingSingleCallback;
        pendingSingleCallback = null;
        if (callback != null && list.length > 0) {
            // An empty results array, which the platform delivers when the request interaction is
            // cancelled, is reported as a denial.
            if (results.length <= 0 || results[0] != PackageManager.PERMISSION_GRANTED) {
                callback.onDenied(list[0]);
            } else {
                callback.onGranted(list[0]);
            }
        }
    }

    /**
     * Prefers the activity reference. If that reference exists but has been cleared, this returns
     * null without falling back to the fragment.
     */
    private ComponentActivity getActivity() {
        return activityRef != null ? activityRef.get() :
                (fragmentRef != null && fragmentRef.get() != null) ? fragmentRef.get().getActivity() : null;
    }

    private void launchRequest(@NonNull String[] list) {
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().requestPermissions(list, MIUI_PERMISSION_REQUEST_CODE);
        } else if (fragmentRef != null && fragmentRef.get() != null) {
            fragmentRef.get().requestPermissions(list, MIUI_PERMISSION_REQUEST_CODE);
        }
    }

    private void recordRationale(@NonNull Activity activity, @NonNull String[] list) {
        for (String perm : list) {
            rationaleShown.put(perm, activity.shouldShowRequestPermissionRationale(perm));
        }
    }

    private PermissionHelper(Fragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    public static PermissionHelper create(Fragment fragment) {
        return new PermissionHelper(fragment);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] list, @NonNull int[] results) {
        if (MIUI_PERMISSION_REQUEST_CODE == requestCode) {
            // Both dispatchers run, but requests are refused while either callback is pending, so
            // at most one callback fires.
            dispatchSingleResult(list, results);
            dispatchMultiResult(list, results);
        }
    }

    public void requestPermission(@NonNull String permission, @NonNull SinglePermissionCallback callback) {
        ComponentActivity activity = getActivity();
        if (activity == null) return;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted(permission);
        } else if (pendingSingleCallback != null || pendingMultiCallback != null) {
            callback.onDenied(permission);
        } else {
            pendingSingleCallback = callback;
            launchRequest(new String[]{permission});
        }
    }

    public void requestPermissions(@NonNull String[] permissions, @NonNull String[] permissionsRationale, @NonNull MultiPermissionCallback callback) {
        ComponentActivity activity = getActivity();
        if (activity == null) return;

        // A busy helper answers with an empty map instead of launching a second request.
        if (pendingMultiCallback != null || pendingSingleCallback != null) {
            callback.onResults(new ArrayMap<>());
            return;
        }

        // Flags are recorded before any launch so that putPermissionResult can detect a change
        // after the user answers.
        recordRationale(activity, permissions);

        Map<String, PermissionResult> map = new HashMap<>();
        // Already granted permissions are added to the map. The first permission that is not
        // granted launches a request and returns. The map is delivered directly only when every
        // permission is already granted.
        for (String permission : permissions) {
            int status = ContextCompat.checkSelfPermission(activity, permission);
            if (status == PackageManager.PERMISSION_GRANTED) {
                putPermissionResult(activity, permission, map, true);
                continue;
            }
            // permissions and their rationales are requested interleaved
            String[] pairs = new String[permissions.length * 2];
            // For permissions {A, B} and rationales {x, y}, the array becomes {A, x, B, y}. Every
            // index of permissions is read from permissionsRationale, so it must be at least as
            // long.
            for (int i = 0; i < permissions.length; i++) {
                pairs[2 * i] = permissions[i];
                pairs[2 * i + 1] = permissionsRationale[i];
            }
            pendingMultiCallback = callback;
            launchRequest(pairs);
            return;
        }
        callback.onResults(map);
    }

    public interface SinglePermissionCallback {
        void onGranted(String perm);

        void onDenied(String perm);
    }

    public interface MultiPermissionCallback {
        void onResults(Map<String, PermissionResult> map);
    }

    /**
     * isGranted is true only for the state "granted". A null state, or any denial state, gives
     * false.
     */
    public static class PermissionResult {
        private String state;

        public boolean isGranted() {
            return TextUtils.equals(state, "granted");
        }

        public void setState(String state) {
            this.state = state;
        }
    }
}
