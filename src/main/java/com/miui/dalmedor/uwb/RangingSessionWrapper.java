package com.miui.dalmedor.uwb;

import android.uwb.RangingSession;

/**
 * An opened UWB ranging session as TsmUwbManager keeps it: the platform session and the callback
 * that follows its state and handle.
 */
public class RangingSessionWrapper {
    private final UwbRangingCallback callback;
    private final RangingSession session;

    public RangingSessionWrapper(UwbRangingCallback callback, RangingSession session) {
        this.callback = callback;
        this.session = session;
    }

    public UwbRangingCallback getCallback() {
        return callback;
    }

    public RangingSession getSession() {
        return session;
    }

    public int getHandle() {
        return callback.getHandle();
    }

    public UwbRangingCallback.UwbSessionState getState() {
        return callback.getState();
    }
}
