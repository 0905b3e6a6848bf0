/*
 * Supplies one shared helper that changes how views appear to accessibility services and checks
 * whether a spoken-feedback reader is running. Each set* method installs a new
 * AccessibilityDelegateCompat on the view. ViewCompat keeps only one delegate per view, so a later
 * set* call on the same view replaces the earlier one. The delegates read checked state, text and
 * descriptions each time node info is built, so what they report follows the widgets' current
 * state.
 */
package com.miui.dalmedor.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import java.util.List;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public class AccessibilityHelper {
    /**
     * volatile so the double-checked lock in getInstance never hands another thread a partly built
     * object.
     */
    private static volatile AccessibilityHelper instance;

    private AccessibilityHelper() {
        // empty
    }

    /**
     * Creates the instance lazily. The second null check inside the lock stops two threads that
     * both passed the first check from each creating an instance.
     */
    public static AccessibilityHelper getInstance() {
        if (instance == null) {
            synchronized (AccessibilityHelper.class) {
                if (instance == null) {
                    instance = new AccessibilityHelper();
                }
            }
        }
        return instance;
    }

    public void setSelectionAccessibility(View view) {
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            // Reports the host's selected flag as the checked state of a checkable node and clears
            // the selected flag, so the node presents as checked or unchecked rather than
            // selected.
            @Override
            public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setChecked(host.isSelected());
                info.setCheckable(true);
                info.setSelected(false);
            }
        });
    }

    /**
     * Returns true only when an accessibility manager exists and is enabled, and one of the
     * enabled spoken-feedback services has an ID exactly equal to the TalkBack component string. A
     * null context yields false.
     */
    public boolean isTalkBackEnabled(Context context) {
        final String talkBackServiceName = "com.google.android.marvin.talkback/.TalkBackService";
        final AccessibilityManager accessibilityManager =
                context == null ? null : (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager == null || !accessibilityManager.isEnabled()) {
            return false;
        }
        List<AccessibilityServiceInfo> enabledServices = accessibilityManager
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
        for (AccessibilityServiceInfo service : enabledServices) {
            if (TextUtils.equals(talkBackServiceName, service.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing unless isTalkBackEnabled is true. Otherwise it posts a hover-enter
     * accessibility event from the view, to run 100 ms later on the view's queue.
     */
    public void requestAccessibilityFocus(final Context context, View view) {
        if (!AccessibilityHelper.getInstance().isTalkBackEnabled(context)) {
            return;
        }
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
            }
        }, 100);

    }

    public void setButtonAccessibility(View view) {
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            // Marks the node not clickable and removes its click action, so accessibility services
            // are offered no click on this view.
            @Override
            public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClickable(false);
                info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
            }
        });
    }

    /**
     * 合并Checkbox点击事件和文字描述
     */
    public void setCheckBoxAccessibility(View view, final CheckBox checkBox, final TextView textDescription) {
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            // Makes the container node report itself as a CheckBox, with the inner checkBox's
            // current checked state and the description view's text. It also advertises a click
            // action, so the pair is presented as one control.
            @Override
            public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(CheckBox.class.getName());
                info.setChecked(checkBox.isChecked());
                info.setCheckable(true);
                info.setClickable(true);
                info.addAction(AccessibilityNodeInfo.ACTION_CLICK);
                info.setText(textDescription.getText());
            }

            // A click on the container is forwarded to checkBox.performClick, which toggles it and
            // runs its listeners, and then the host sends an accessibility-focused event. Every
            // other action falls through to default handling.
            @Override
            public boolean performAccessibilityAction(@NonNull View host, int action, @Nullable Bundle args) {
                if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                    checkBox.performClick();
                    host.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                    return true;
                }
                return super.performAccessibilityAction(host, action, args);
            }
        });
    }

    /**
     * 可选中类型的控件（checkbox，switch）
     */
    public void setCheckableAccessibility(View view, final WidgetType type,
                                          final android.widget.CompoundButton checkBox, final ContentDescriptionProvider contentDescriptionProvider) {
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            // Works like setCheckBoxAccessibility, but the class name comes from type and the
            // label is the provider's content description. The provider is asked again on each
            // node build.
            @Override
            public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(type.getClassName());
                info.setChecked(checkBox.isChecked());
                info.setCheckable(true);
                info.setClickable(true);
                info.addAction(AccessibilityNodeInfo.ACTION_CLICK);
                CharSequence contentDes = contentDescriptionProvider.getContentDescription();
                info.setContentDescription(contentDes);
            }

            @Override
            public boolean performAccessibilityAction(@NonNull View host, int action, @Nullable Bundle args) {
                if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                    checkBox.performClick();
                    host.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                    return true;
                }
                return super.performAccessibilityAction(host, action, args);
            }
        });
    }

    /**
     * Overrides only the reported class name; the default delegate builds the rest of the node
     * info.
     */
    public void setClassNameAccessibility(View view, final String className) {
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(className);
            }
        });
    }

    public enum WidgetType {
        CHECK_BOX(CheckBox.class.getName()),
        SWITCH(Switch.class.getName());

        WidgetType(String clsName) {
            className = clsName;
        }

        public String getClassName() {
            return className;
        }

        private final String className;
    }

    public interface ContentDescriptionProvider {
        String getContentDescription();
    }

    /**
     * Unlike isTalkBackEnabled, this matches any enabled spoken-feedback service whose capability
     * bits include the touch-exploration flag, tested as (caps & flag) == flag. It logs each
     * service's bits and returns at the first match. A null context or a disabled manager gives
     * false.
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
                if (spokenFlag == (feedbackType & spokenFlag)) {
                    return true;
                }
            }
        }
        return false;
    }
}
