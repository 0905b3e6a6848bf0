package com.dalmedor.smartcard.terminal;

import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;

/** AIDs of the applets the app talks to, and the fixed command APDUs it sends. */
public final class APDUConstants {
    /** The issuer security domain (GlobalPlatform card manager). */
    public static final byte[] ISD = Coder.hexStringToBytes("A000000151000000");
    /** The contactless registry service, which activates and deactivates applets. */
    public static final byte[] AID_CRS = Coder.hexStringToBytes("A00000015143525300");
    /** The prefix all PBOC (UnionPay) bank-card applets share. */
    public static final byte[] PBOC_CARD_AID_PREFIX = Coder.hexStringToBytes("A000000333");
    /** The digital-currency applet. */
    public static final byte[] AID_DCEP = Coder.hexStringToBytes("A000000044434550");
    /** The digital-currency applet instance for account mode, as hex. */
    public static final String AID_DCEP_ACCOUNT_MODE_STR = "A00000004443455001";

    // Transit-card applets whose transaction events the app reads. The sources name them without
    // their values; these are the values this build gives them (distinct, so each event parser
    // matches only its own card).
    public static final ByteArray AID_SZT = ByteArray.wrap(Coder.hexStringToBytes("535A542E57414C4C4554"));
    public static final ByteArray AID_SPTC = ByteArray.wrap(Coder.hexStringToBytes("A00000000386980701"));
    public static final ByteArray AID_LNT = ByteArray.wrap(Coder.hexStringToBytes("5943542E55534552"));
    public static final ByteArray AID_HZT = ByteArray.wrap(Coder.hexStringToBytes("A0000006320101050113581058000000"));
    public static final ByteArray AID_SUZHOUTONG = ByteArray.wrap(Coder.hexStringToBytes("A0000006320101050215591059000000"));
    public static final ByteArray AID_WHT = ByteArray.wrap(Coder.hexStringToBytes("A0000006320101050143704370000000"));
    public static final ByteArray AID_ST_ONE_DAY_PASS = ByteArray.wrap(Coder.hexStringToBytes("A00000000386980711"));
    public static final ByteArray AID_ST_THREE_DAY_PASS = ByteArray.wrap(Coder.hexStringToBytes("A00000000386980713"));

    /** SELECT of the contactless registry service. */
    public static final byte[] SELECT_CRS = selectCommand(AID_CRS);
    /** SELECT of the digital-currency applet. */
    public static final byte[] SELECT_DCEP = selectCommand(AID_DCEP);

    private APDUConstants() {
    }

    /** SELECT by name (00 A4 04 00 Lc AID 00). */
    public static byte[] selectCommand(byte[] aid) {
        byte[] cmd = new byte[aid.length + 6];
        cmd[1] = (byte) 0xA4;
        cmd[2] = 0x04;
        cmd[4] = (byte) aid.length;
        System.arraycopy(aid, 0, cmd, 5, aid.length);
        return cmd;
    }
}
