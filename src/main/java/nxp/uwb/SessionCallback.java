/*
 * Receiver for session notifications; every method defaults to a no-op, so implementers override
 * only what they need.
 */
package nxp.uwb;

import android.util.Pair;

public interface SessionCallback
{
    default void onRangeData(RangingDataEvent rangingData) {}

    default void onSessionError(RframeDataEvent sessionHandle) {}

    default void onRangingStarted(Pair<Integer, Integer> session, byte sessionState, int reasonCode) {}
}
