/*
 * Checks, requests and evaluates Android runtime permissions, with location as the set the app
 * asks for. Both requestPermissions overloads return true when nothing needs asking, or when
 * grantRuntime has granted the permissions itself through a reflected PackageManager method.
 * Otherwise they start the platform request and return false, and the outcome arrives later in the
 * permission result callback, where isAllGranted can read it.
 */
package com.miui.dalmedor.util;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.UserHandle;

import androidx.annotation.NonNull;
import androidx.legacy.app.ActivityCompat;
import androidx.legacy.app.FragmentCompat;

import java.lang.reflect.Method;
import java.util.Map;

import miui.os.Build;

public class PermissionUtils {
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /** What locating the user's city needs. */
    public static final String[] REQUIRED_PERMISSION = LOCATION_PERMISSIONS;

    /** Whether every one of the permissions is granted. */
    public static boolean hasPermission(Context context, String... permissions) {
        // With no permissions passed the loop never runs, so the result is true; the first
        // permission that is not granted ends the scan.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean requestPermissions(@NonNull Fragment fragment, String[] neededPermissions, int requestCode) {
        // Null or empty input counts as already granted, so no request is sent and no result
        // callback will follow.
        if (neededPermissions == null || neededPermissions.length == 0) return true;
        if (Build.IS_GLOBAL_BUILD && grantRuntime(fragment.getContext(), neededPermissions)) return true;
        // Returning false tells the caller the answer comes later, keyed by requestCode, in the
        // result callback.
        FragmentCompat.requestPermissions(fragment, neededPermissions, requestCode);
        return false;
    }

    public static boolean requestPermissions(@NonNull Activity activity, String[] neededPermissions, int requestCode) {
        if (neededPermissions == null || neededPermissions.length == 0) return true;
        if (!Build.IS_GLOBAL_BUILD && grantRuntime(activity, neededPermissions)) return true;
        ActivityCompat.requestPermissions(activity, neededPermissions, requestCode);
        return false;
    }

    // Grants the permissions directly through the hidden PackageManager API.
    private static boolean grantRuntime(@NonNull Context context, String[] neededPermissions) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        Method method =
                ReflectUtil.getMethod(PackageManager.class, "grantRuntimePermission", String.class, String.class, UserHandle.class);
        // A false result here sends the caller on to the normal platform request.
        if (method == null) return false;
        method.setAccessible(true);
        UserHandle handle = Process.myUserHandle();
        if (handle == null) return false;
        // Permissions are granted one at a time; a failure stops the loop and returns false, but
        // permissions granted before it stay granted.
        for (String permission : neededPermissions) {
            try {
                method.invoke(pm, packageName, permission, handle);
            } catch (Exception e) {
                LogUtils.e("grantRuntime failed", e);
                return false;
            }
        }
        LogUtils.i("grantRuntime success");
        return true;
    }

    /**
     * Whether a permission request's results grant every permission asked for. The values are
     * PermissionHelper results, booleans or PackageManager grant codes; an empty map (a request
     * that did not run) grants nothing.
     */
    public static boolean isAllGranted(Map<String, ?> results) {
        // The null or empty check comes first, since the loop alone would return true for an empty
        // map.
        if (results == null || results.isEmpty()) return false;
        for (Object result : results.values()) {
            // Example: {fine: 0, coarse: true} passes, because 0 is PERMISSION_GRANTED. {fine: -1}
            // fails on the code check. A null value, or any other type, falls through to
            // Boolean.TRUE.equals and counts as denied.
            boolean granted = result instanceof PermissionHelper.PermissionResult
                    ? ((PermissionHelper.PermissionResult) result).isGranted()
                    : result instanceof Integer ? (Integer) result == PackageManager.PERMISSION_GRANTED
                    : Boolean.TRUE.equals(result);
            if (!granted) return false;
        }
        return true;
    }

    private PermissionUtils() {
    }
}
