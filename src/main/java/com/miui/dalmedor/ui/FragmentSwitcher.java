/*
 * Contract for showing a given fragment under a string tag.
 */
package com.miui.dalmedor.ui;

import androidx.fragment.app.Fragment;

public interface FragmentSwitcher {
    void showFragment(Fragment fragment, String tag);
}
