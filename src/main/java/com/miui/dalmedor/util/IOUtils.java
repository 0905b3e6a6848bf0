package com.miui.dalmedor.util;

/**
 * Stream helpers under the name part of the callers use; it is {@link ExceptionUtils}.
 */
public final class IOUtils extends ExceptionUtils {
    private IOUtils() {
    }
}
