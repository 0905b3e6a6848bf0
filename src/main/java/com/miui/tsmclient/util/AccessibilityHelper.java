/*
 * Checks whether a spoken-feedback accessibility service that can request touch exploration is
 * running, and uses that check to move accessibility focus onto a view. A lazily created singleton
 * exposes the check. obtainBlindModeFocusable runs the check first and posts a delayed hover-enter
 * event only when it passes, so nothing is sent when no such service is on.
 */
package com.miui.tsmclient.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public class AccessibilityHelper {

    /**
     * Volatile so that, under the double-checked locking below, another thread never sees a
     * reference to an instance that is not fully constructed.
     */
    private static volatile AccessibilityHelper sInstance;

    private AccessibilityHelper() {
    }

    public static AccessibilityHelper getInstance() {
        if (null == sInstance) {
            synchronized (AccessibilityHelper.class) {
                if (null == sInstance) {
                    sInstance = new AccessibilityHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns true only when the manager is enabled and at least one enabled spoken-feedback
     * service reports the touch-exploration capability. A null context gives false. The string
     * "accessibility" is the value of Context.ACCESSIBILITY_SERVICE.
     */
    public boolean isEnable(Context context) {
        AccessibilityManager manager = null == context ? null
                : (AccessibilityManager) context.getSystemService("accessibility");
        if (manager != null && manager.isEnabled()) {
            List<AccessibilityServiceInfo> services = manager.getEnabledAccessibilityServiceList(
                    AccessibilityServiceInfo.FEEDBACK_SPOKEN);
            for (AccessibilityServiceInfo accessibilityServiceInfo : services) {
                int feedbackType = accessibilityServiceInfo.getCapabilities();
                LogUtils.d("accessibility manager support FEEDBACK_SPOKEN by flag " + feedbackType);
                int spokenFlag = AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_TOUCH_EXPLORATION;
                // Bit-mask test on the capabilities. With the flag value 2, capabilities 3 gives 3
                // & 2 = 2 and matches, while capabilities 1 gives 0 and does not.
                if (spokenFlag == (feedbackType & spokenFlag)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void obtainBlindModeFocusable(Context context, final View view) {
        AccessibilityHelper accessibilityHelper = AccessibilityHelper.getInstance();
        if (!accessibilityHelper.isEnable(context)) {
            return;
        }
        // The event is sent 100 ms later on the view's message queue rather than at once.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
            }
        }, 100);

    }
}
