/*
 * Records an activity jump to perform for a fragment: the jump intent, request code, an optional
 * result code and intent, whether to finish, notification parameters and a callback. Callers set
 * these through the setters and then call processResult. The fragment is held only through a weak
 * reference, so once it is collected processResult does nothing.
 */
package com.miui.dalmedor.entity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NotificationSender;

import java.lang.ref.WeakReference;

public class ActivityResultInfo {

    public interface ActivityResultCallback {
        void setActivityResult(ActivityResultInfo activityResultInfo);
    }

    /**
     * Marks that no result code was set; while the code equals this value, startActivity skips
     * setResult.
     */
    private static final int INVALID_RESULT_CODE = -10;

    private WeakReference<Fragment> mFragmentRef;
    private Intent mJumpIntent;
    private NotificationSender.NotificationInfo mNotificationParams;
    /**
     * Default -1. Android delivers no result back for a negative request code.
     */
    private int mActivityRequestCode = -1;
    private int mActivityResultCode = INVALID_RESULT_CODE;
    private Intent mActivityResultIntent;
    private boolean isActivityFinish;
    private ActivityResultCallback mCallback;

    public ActivityResultInfo(Fragment fragment) {
        mFragmentRef = new WeakReference<>(fragment);
    }

    /**
     * Returns without doing anything if the fragment is gone or has no context or activity.
     */
    public void processResult() {
        Fragment fragment = mFragmentRef.get();
        if (fragment == null) {
            return;
        }
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        // Start directly when the activity is in front, otherwise fall back to a notification
        if (IntentUtils.isActivityOnTop(context, new Intent(context, activity.getClass()))) {
            startActivity(activity);
        } else {
            NotificationSender.showNotification(context, mNotificationParams);
            // The callback gets this object once and is then cleared, so a later background run
            // does not call it again.
            if (mCallback != null) {
                Logger.debug("have a callback");
                mCallback.setActivityResult(this);
                mCallback = null;
            }
        }
    }

    public void setActivityFinish(boolean activityFinish) {
        this.isActivityFinish = activityFinish;
    }

    public void setActivityRequestCode(int requestCode) {
        mActivityRequestCode = requestCode;
    }

    public void setActivityResultCallback(ActivityResultCallback callback) {
        this.mCallback = callback;
    }

    public void setActivityResultCode(int resultCode) {
        mActivityResultCode = resultCode;
    }

    public void setActivityResultIntent(Intent activityResultIntent) {
        mActivityResultIntent = activityResultIntent;
    }

    public void setJumpIntent(Intent jumpIntent) {
        mJumpIntent = jumpIntent;
    }

    public void setNotificationParams(NotificationSender.NotificationInfo params) {
        mNotificationParams = params;
    }

    /**
     * The jump starts first; only after that is the current activity's result set and the activity
     * optionally finished. setResult runs only if a result code was supplied, and finish only
     * after setActivityFinish(true).
     */
    public void startActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.startActivityForResult(mJumpIntent, mActivityRequestCode);
        if (mActivityResultCode != INVALID_RESULT_CODE) {
            activity.setResult(mActivityResultCode, mActivityResultIntent);
        }
        if (isActivityFinish) {
            activity.finish();
        }
    }
}
