/*
 * A final class with no members, so it defines no constants.
 */
package com.miui.tsmclient.model;

public final class TsmConstants {
}
