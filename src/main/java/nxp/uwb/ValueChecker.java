/*
 * Accepts status 0 through 12; byte is signed, so 0x80 to 0xFF read as negative and fail.
 */
package nxp.uwb;

public final class ValueChecker {
      public static boolean isValidStatus(final byte status) {
            return status >= 0 && status <= 12;
      }
}
