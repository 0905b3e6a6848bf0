/*
 * Holds two-byte command codes as public byte arrays. Every constant starts with 0xbf, and its
 * second byte is the hex value written in the suffix of its name.
 */
package app.carkey;

/**
 * Each field is one shared array instance, so a caller that needs a changed copy must clone it
 * rather than write into the constant.
 */
public class ApduCommandCodes {
    /**
     * The suffix maps straight to the second byte: for example CMD_1B is {0xbf, 0x1b} and CMD_3A
     * is {0xbf, 0x3a}. The constants are listed in groups, not in numeric order.
     */
    public static final byte[] CMD_20 = {(byte) 0xbf, (byte) 0x20};
    public static final byte[] CMD_18 = {(byte) 0xbf, (byte) 0x18};

    public static final byte[] CMD_19 = {(byte) 0xbf, (byte) 0x19};
    public static final byte[] CMD_12 = {(byte) 0xbf, (byte) 0x12};
    public static final byte[] CMD_13 = {(byte) 0xbf, (byte) 0x13};
    public static final byte[] CMD_14 = {(byte) 0xbf, (byte) 0x14};
    public static final byte[] CMD_15 = {(byte) 0xbf, (byte) 0x15};
    public static final byte[] CMD_17 = {(byte) 0xbf, (byte) 0x17};
    public static final byte[] CMD_34 = {(byte) 0xbf, (byte) 0x34};
    public static final byte[] CMD_1B = {(byte) 0xbf, (byte) 0x1b};

    public static final byte[] CMD_31 = {(byte) 0xbf, (byte) 0x31};
    public static final byte[] CMD_32 = {(byte) 0xbf, (byte) 0x32};
    public static final byte[] CMD_21 = {(byte) 0xbf, (byte) 0x21};
    public static final byte[] CMD_22 = {(byte) 0xbf, (byte) 0x22};

    public static final byte[] CMD_37 = {(byte) 0xbf, (byte) 0x37};
    public static final byte[] CMD_38 = {(byte) 0xbf, (byte) 0x38};
    public static final byte[] CMD_3A = {(byte) 0xbf, (byte) 0x3a};
    public static final byte[] CMD_3B = {(byte) 0xbf, (byte) 0x3b};
    public static final byte[] CMD_3D = {(byte) 0xbf, (byte) 0x3d};
    public static final byte[] CMD_3E = {(byte) 0xbf, (byte) 0x3e};
    public static final byte[] CMD_3F = {(byte) 0xbf, (byte) 0x3f};

    public static final byte[] CMD_47 = {(byte) 0xbf, (byte) 0x47};
    public static final byte[] CMD_48 = {(byte) 0xbf, (byte) 0x48};
    public static final byte[] CMD_4B = {(byte) 0xbf, (byte) 0x4b};
    public static final byte[] CMD_4C = {(byte) 0xbf, (byte) 0x4c};
    public static final byte[] CMD_50 = {(byte) 0xbf, (byte) 0x50};
}
