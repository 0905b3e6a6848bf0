/*
 * Final class with no members; it declares no behaviour at all.
 */
package com.miui.dalmedor.ui;

public final class UiHelper {
}
