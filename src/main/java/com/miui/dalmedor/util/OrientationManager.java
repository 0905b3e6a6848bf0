/*
 * Keeps one app-wide OrientationEventListener and sorts the device angle into Horizontal or
 * Vertical. enable and disable start and stop the sensor updates, and each update overwrites the
 * shared orientation field. Angles strictly between 45 and 315 degrees, and unknown readings,
 * count as Horizontal; all other angles count as Vertical.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public class OrientationManager {
    private static volatile OrientationManager instance;
    private OrientationListener orientationListener;
    /**
     * Vertical until the first sensor update arrives.
     */
    private Orientation orientation = Orientation.Vertical;

    private OrientationManager(Context context) {
        // Listens at the fastest sensor rate while enabled.
        orientationListener = new OrientationListener(context, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public static OrientationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (OrientationManager.class) {
                if (instance == null) {
                    instance = new OrientationManager(context);
                }
            }
        }
        return instance;
    }

    public void disable() {
        orientationListener.disable();
    }

    public void enable() {
        orientationListener.enable();
    }

    private class OrientationListener extends OrientationEventListener {

        public OrientationListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // The listener reports ORIENTATION_UNKNOWN when the device lies close to flat; this
            // code treats that as Horizontal.
            if (orientation == ORIENTATION_UNKNOWN) {
                OrientationManager.this.orientation = Orientation.Horizontal;
                return;
            }

            // Both bounds are exclusive: 90 gives Horizontal, while 30, 45 and 315 give Vertical.
            if (orientation < 315 && (orientation > 45)) {
                OrientationManager.this.orientation = Orientation.Horizontal;
            } else {
                OrientationManager.this.orientation = Orientation.Vertical;
            }
        }
    }

    public enum Orientation {
        Horizontal,
        Vertical
    }
}
