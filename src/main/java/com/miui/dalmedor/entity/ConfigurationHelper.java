/*
 * Tracks the screen configuration of one context and turns configuration changes into listener
 * callbacks. The constructor records smallest screen width, orientation, night mode bits and, on
 * flip devices, the closed state and display rotation. Each onConfigurationChanged call compares
 * the new values against these, stores the new ones and notifies the listener of what differed.
 * The context is held weakly, so later fold and rotation lookups depend on it still being
 * reachable, and setOrientation separately picks the requested activity orientation from device
 * checks.
 */
package com.miui.dalmedor.entity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.Logger;

import java.lang.ref.WeakReference;

public class ConfigurationHelper {
    private int mCurrentSW;
    private int mCurrentOrientation;
    /**
     * Only the night bits of uiMode are kept, so other uiMode changes never trigger
     * onNightModeChanged.
     */
    private int mCurrentNightMode;
    private int mFlipScreenWindowRotation;
    private final ConfigurationChangeListener mListener;
    private boolean mIsFlipDeviceTinyScreen;
    private WeakReference<Context> mContextWeakReference;

    public interface ConfigurationChangeListener {
        void onScreenLayoutChanged();

        default void onNightModeChanged(int newNightMode) {
        }

        default void onFlipStatusChanged() {
        }

        default void onFlipRotationChanged() {
        }
    }

    public ConfigurationHelper(Context context, @NonNull ConfigurationChangeListener listener) {
        mListener = listener;
        mContextWeakReference = new WeakReference<>(context);
        // With a null context all tracked values stay 0, so the first configuration change reports
        // a layout and night mode change unless the new values are also 0.
        if (context != null) {
            Configuration configuration = context.getResources().getConfiguration();
            mCurrentSW = configuration.smallestScreenWidthDp;
            mCurrentOrientation = configuration.orientation;
            mCurrentNightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (DeviceUtils.isFlipDevice()) {
                mIsFlipDeviceTinyScreen = DeviceUtils.isFlipDeviceClosed(context);
                mFlipScreenWindowRotation = DeviceUtils.getDisplayRotation(context);
            }
        }
    }

    private boolean isEnableOrientationListener(Activity activity) {
        return DeviceUtils.isFullScreenGestureDevice() && DeviceUtils.isLargeScreen(activity);
    }

    public boolean isFlipDeviceTinyScreen() {
        return mIsFlipDeviceTinyScreen;
    }

    public void onConfigurationChanged(Configuration newConfiguration) {
        int oldSW = mCurrentSW;
        int oldOrientation = mCurrentOrientation;
        int oldNightMode = mCurrentNightMode;
        mCurrentSW = newConfiguration.smallestScreenWidthDp;
        mCurrentOrientation = newConfiguration.orientation;
        mCurrentNightMode = newConfiguration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Fold state is rechecked only when width or orientation moved, and the layout callback
        // fires before onFlipStatusChanged, so a listener sees the layout change first.
        if (oldSW != mCurrentSW || oldOrientation != mCurrentOrientation) {
            mListener.onScreenLayoutChanged();
            Context context = mContextWeakReference.get();
            if (context != null && DeviceUtils.isFlipDevice()) {
                boolean isClosed = DeviceUtils.isFlipDeviceClosed(context);
                if (mIsFlipDeviceTinyScreen != isClosed) {
                    mIsFlipDeviceTinyScreen = isClosed;
                    mListener.onFlipStatusChanged();
                }
            }
        }
        // On flip devices rotation is compared on every call, apart from the width and orientation
        // check, so a turn that keeps the same orientation can still report onFlipRotationChanged.
        if (DeviceUtils.isFlipDevice()) {
            int newRotation = DeviceUtils.getDisplayRotation(mContextWeakReference.get());
            if (mFlipScreenWindowRotation != newRotation) {
                mFlipScreenWindowRotation = newRotation;
                mListener.onFlipRotationChanged();
            }
        }
        if (oldNightMode != mCurrentNightMode) {
            mListener.onNightModeChanged(mCurrentNightMode);
        }
    }

    /**
     * Allows any orientation when the device passes both the full screen gesture and large screen
     * checks, otherwise locks the activity to portrait.
     */
    public void setOrientation(Activity activity) {
        if (isEnableOrientationListener(activity)) {
            Logger.log("setRequestedOrientation SCREEN_ORIENTATION_UNSPECIFIED");
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            Logger.log("setRequestedOrientation SCREEN_ORIENTATION_PORTRAIT");
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
