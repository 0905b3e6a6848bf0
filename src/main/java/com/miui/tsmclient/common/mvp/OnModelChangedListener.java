package com.miui.tsmclient.common.mvp;

import android.os.Bundle;

/**
 * Told by a model when its data changed; what names the change, data carries it.
 */
public interface OnModelChangedListener {
    void onModelChanged(int what, Bundle data);
}
