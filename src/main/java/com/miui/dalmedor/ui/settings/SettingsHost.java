/*
 * Contract a settings screen's host fulfils: expose its activity, context, preference fragment,
 * screen and source channel, and let callers finish, refresh or retitle it.
 */
package com.miui.dalmedor.ui.settings;

import android.app.Activity;
import android.content.Context;

import androidx.preference.PreferenceScreen;

public interface SettingsHost {
    Activity getActivity();

    Context getContext();

    miuix.preference.PreferenceFragment getHostFragment();

    PreferenceScreen getPreferenceScreen();

    String getSourceChannel();

    void finishHost();

    void refresh();

    void setTitleRes(int resId);
}
