/*
 * Declares an empty final class that has no constants or other members.
 */
package com.miui.dalmedor.uwb;

public final class UwbConstants {
}
