/*
 * Holds two shared byte values, 0x01 and 0x03, as public static fields.
 */
package nxp.uwb;

public final class UwbConstants {
    public static byte DEFAULT_VALUE = (byte) 0x01;
    public static byte ALT_VALUE = (byte) 0x03;
}
