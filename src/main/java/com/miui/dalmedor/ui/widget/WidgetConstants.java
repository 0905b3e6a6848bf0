/*
 * An empty final class that declares no constants, fields or methods.
 */
package com.miui.dalmedor.ui.widget;

public final class WidgetConstants {
}
