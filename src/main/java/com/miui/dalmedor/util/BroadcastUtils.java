package com.miui.dalmedor.util;

/**
 * Service starts and broadcasts under the name part of the callers use; it is
 * {@link IntentSendUtils}.
 */
public final class BroadcastUtils extends IntentSendUtils {
    private BroadcastUtils() {
    }
}
