/*
 * Contract for an object that reports whether it is ready and accepts an Intent to handle.
 */
package com.miui.dalmedor.model;

import android.content.Intent;

public interface IntentResultHandler {
    boolean isReady();

    void handleIntent(Intent intent);
}
