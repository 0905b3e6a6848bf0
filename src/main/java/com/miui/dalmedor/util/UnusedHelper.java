/*
 * Declares an empty final class with no members.
 */
package com.miui.dalmedor.util;

public final class UnusedHelper {
}
