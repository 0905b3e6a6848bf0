/*
 * Declares an empty final class with no fields or methods.
 */
package com.miui.dalmedor.util;

public final class UtilsPlaceholder {
}
