package com.miui.dalmedor.uwb;

import android.uwb.UwbManager;

import java.util.concurrent.CountDownLatch;

/**
 * Records the UWB adapter's state and releases the latch once it reaches the awaited state.
 */
public class UwbStateLatchCallback implements UwbManager.AdapterStateCallback {
    private final CountDownLatch latch;
    private final int awaitedState;
    public volatile int state = -1;

    public UwbStateLatchCallback(CountDownLatch latch, int awaitedState) {
        this.latch = latch;
        this.awaitedState = awaitedState;
    }

    @Override
    public void onStateChanged(int state, int reason) {
        this.state = state;
        if (state == awaitedState) {
            latch.countDown();
        }
    }
}
