/*
 * Wraps a Bundle; getBundle returns a fresh empty Bundle when null was stored, so writes to that
 * substitute are not kept.
 */
package com.miui.dalmedor.entity.eventbus;

import android.os.Bundle;

public class OperationProgressEvent {

    private Bundle mBundle;

    public OperationProgressEvent(Bundle bundle) {
        mBundle = bundle;
    }

    public Bundle getBundle() {
        if (mBundle == null) {
            return new Bundle();
        }
        return mBundle;
    }
}
