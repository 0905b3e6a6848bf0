/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.miui.dalmedor.ui.quick;

public final class QuickResourceHolder {
}
