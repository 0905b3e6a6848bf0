/*
 * Callback contract that hands a single Bundle to whoever implements it.
 */
package com.miui.dalmedor.ui;

import android.os.Bundle;

public interface BundleCallback {
    void accept(Bundle param);
}
