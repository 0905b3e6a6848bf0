/*
 * Declares what a settings UI host must supply: context, activity, preference fragment and screen,
 * plus callbacks to exit, switch type and toggle a loading dialog.
 */
package com.miui.dalmedor.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceScreen;

import miui.preference.PreferenceFragment;

public interface IPickCardUI {
	Context getContext();
	Activity getActivity();
	PreferenceFragment getFragment();
	PreferenceScreen getScreen();
	void exit();
	void pickTypeChange(int inProgressType);
	void showLoadDialog(int msg);
	void hideLoadDialog();
	String getIntentFrom();
}
