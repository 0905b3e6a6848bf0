package com.miui.dalmedor.util;

/**
 * The log under the name part of the callers use; it is {@link Logger}.
 */
public final class LogUtil extends Logger {
    private LogUtil() {
    }
}
