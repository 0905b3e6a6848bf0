/*
 * Declares a final class with no members, fields or methods.
 */
package com.miui.tsmclient.ui.quick;

public final class QuickUtils {
}
