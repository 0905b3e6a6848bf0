/*
 * Final class with no members, so it holds no state or behaviour.
 */
package com.miui.dalmedor.ui.door;

public final class DoorUtils {
}
