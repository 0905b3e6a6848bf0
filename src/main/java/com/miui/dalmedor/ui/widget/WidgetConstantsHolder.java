package com.miui.dalmedor.ui.widget;

/**
 * Has no members, and being final it cannot be subclassed.
 */
public final class WidgetConstantsHolder {
}
