/*
 * Declares an empty final class with no members or behavior.
 */
package com.miui.dalmedor.ui;

public final class UiPlaceholder {

}
