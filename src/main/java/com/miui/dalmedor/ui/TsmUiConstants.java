/*
 * Declares no members, and being final it cannot be subclassed.
 */
package com.miui.dalmedor.ui;

public final class TsmUiConstants {
}
