/*
 * Declares a single no-argument callback for listeners to implement.
 */
package com.miui.tsmclient.ui.inapp;

public interface ResizeFingerListener {
    void onResizeHeightFinish();
}
