/*
 * Holds one shared zero-length byte array, returned as the empty firmware-version result.
 */
package app.nfc2;

public class Constants {
    public final static byte[] EMPTY_BYTES = new byte[0];
}
