/*
 * Declares an empty final class with no fields or methods.
 */
package com.miui.dalmedor.ui;

public final class UiHelper2 {
}
