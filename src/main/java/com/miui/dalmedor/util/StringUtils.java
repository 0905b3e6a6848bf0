package com.miui.dalmedor.util;

/**
 * Text and amount formatting under the name part of the callers use; it is {@link DateUtils}.
 */
public final class StringUtils extends DateUtils {
    private StringUtils() {
    }
}
