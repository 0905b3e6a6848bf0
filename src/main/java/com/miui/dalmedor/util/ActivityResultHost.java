/*
 * Lets a host launch an activity for a result; startForResult simply forwards to
 * startActivityForResult.
 */
package com.miui.dalmedor.util;

import android.content.Intent;

public interface ActivityResultHost {
    void startActivityForResult(Intent intent, int requestCode);

    default void startForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }
}
