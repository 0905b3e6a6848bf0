/*
 * Wraps KeyguardManager to check whether the lock screen is secured and to ask the system to
 * dismiss the keyguard, reporting the outcome through a two-method listener.
 */
package com.miui.dalmedor.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;

public class KeyguardUtils {

	public interface KeyguardDismissListener {
		void onDismissed();
		void onDismissFailed();
	}
	/**
	 * True when a PIN, pattern or password is set, whether or not the device is locked right now.
	 */
	public static boolean isDeviceSecure2(Activity activity) {
		Context appContext = activity.getApplicationContext();
		KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager.isDeviceSecure();
	}
	public static void dismissKeyguard(final Activity activity,
									   final KeyguardDismissListener listener) {
		// If either argument is missing, neither listener method is called.
		if (activity == null || listener == null) {
			Logger.logWithTag("KeyguardUtil", "requestDismissKeyguard failed cuz necessary parameters is null");
			return;
		}

		Context appContext = activity.getApplicationContext();
		KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
		// If the keyguard is not locked, onDismissed is called at once on the caller's thread.
		if (keyguardManager.isKeyguardLocked()) {
			keyguardManager.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {
				@Override
				public void onDismissError() {
					Logger.error("requestDismissKeyguard onDismissError");
					listener.onDismissFailed();
				}

				@Override
				public void onDismissCancelled() {
					Logger.debug("requestDismissKeyguard onDismissCancelled");
					listener.onDismissFailed();
				}

				@Override
				public void onDismissSucceeded() {
					Logger.debug("requestDismissKeyguard onDismissSucceeded");
					listener.onDismissed();
				}
			});
		} else {
			listener.onDismissed();
		}
	}
}
