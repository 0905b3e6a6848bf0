/*
 * Declares an empty final class with no fields or methods.
 */
package com.miui.tsmclient.ui.door;

public final class DoorPackageHolder {
}
