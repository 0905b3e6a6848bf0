/*
 * Tracks whether the phone is held upright or turned, as one shared instance fed by an Android
 * orientation listener. The listener updates mOrientation only between
 * enableAlbumOrientationEventListener and disableAlbumOrientationEventListener. getOrientation
 * just reads the last value, which stays Vertical until the first callback.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.view.OrientationEventListener;

public class DeviceOrientationManager {
    /**
     * Volatile so the double-checked locking in getInstance never gives another thread a reference
     * before construction has finished.
     */
    private static volatile DeviceOrientationManager sInstance;
    private AlbumOrientationEventListener mAlbumOrientationEventListener;
    private PhoneOrientation mOrientation = PhoneOrientation.Vertical;

    private class AlbumOrientationEventListener extends OrientationEventListener {
        public AlbumOrientationEventListener(Context context, int i) {
            super(context, i);
        }

        @Override // android.view.OrientationEventListener
        public void onOrientationChanged(int i) {
            // ORIENTATION_UNKNOWN is reported when the device lies flat; it counts as Horizontal.
            if (i == ORIENTATION_UNKNOWN) {
                mOrientation = PhoneOrientation.Horizontal;
            } else if (i < 315 && i > 45) {
                mOrientation = PhoneOrientation.Horizontal;
            } else {
                mOrientation = PhoneOrientation.Vertical;
            }
        }
    }

    public enum PhoneOrientation {
        Horizontal,
        Vertical;
    }

    private DeviceOrientationManager(Context context) {
        // Rate 0 is SensorManager.SENSOR_DELAY_FASTEST.
        mAlbumOrientationEventListener = new AlbumOrientationEventListener(context, 0);
    }

    /**
     * Only the context passed on the first call is used; later calls return the existing instance
     * and ignore their argument.
     */
    public static DeviceOrientationManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DeviceOrientationManager.class) {
                if (sInstance == null) {
                    sInstance = new DeviceOrientationManager(context);
                }
            }
        }
        return sInstance;
    }

    public void enableAlbumOrientationEventListener() {
        mAlbumOrientationEventListener.enable();
    }

    public void disableAlbumOrientationEventListener() {
        mAlbumOrientationEventListener.disable();
    }

    public PhoneOrientation getOrientation() {
        return mOrientation;
    }
}
