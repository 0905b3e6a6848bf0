/*
 * Final holder for door-card constants; it declares no members.
 */
package com.miui.dalmedor.ui.door;

public final class DoorCardConstants {}
