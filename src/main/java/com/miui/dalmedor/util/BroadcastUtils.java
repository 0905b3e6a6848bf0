package com.miui.dalmedor.util;

/**
 * Service starts and broadcasts under the name part of the callers use; it is
 * {@link IntentUtils2}.
 */
public final class BroadcastUtils extends IntentUtils2 {
    private BroadcastUtils() {
    }
}
