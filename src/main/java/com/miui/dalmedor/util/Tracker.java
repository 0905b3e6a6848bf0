/*
 * Declares an empty final class with no members or behavior.
 */
package com.miui.dalmedor.util;

public final class Tracker {
}
