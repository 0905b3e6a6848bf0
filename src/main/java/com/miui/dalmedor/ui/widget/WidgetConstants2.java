/*
 * A final class with no members; it declares nothing.
 */
package com.miui.dalmedor.ui.widget;

public final class WidgetConstants2 {
}
