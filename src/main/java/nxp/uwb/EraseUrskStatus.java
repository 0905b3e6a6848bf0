/*
 * Carries the result of an URSK erase: an overall status, the session count read from the packet,
 * and a map from session handle to per-session status, printed by toString.
 */
package nxp.uwb;

import java.util.HashMap;

public class EraseUrskStatus {
    private byte status;
    private byte sessionIdCount;
    private HashMap<Long, Byte> sessionIdStatuses;

    public EraseUrskStatus(byte status, byte sessionIdCount,
            HashMap<Long, Byte> sessionIdStatuses) {
        this.sessionIdStatuses = new HashMap<>();
        this.status = status;
        this.sessionIdCount = sessionIdCount;
        // Keeps the caller's map itself, so entries added to it later still appear here.
        this.sessionIdStatuses = sessionIdStatuses;
    }

    @Override
    public String toString() {
        return "NxpUwbEraseURSKStatus {,"
                + " mStatus = " + status + ","
                + " mNumberOfSessionId = " + sessionIdCount + ","
                + " mSessionIdsStatus = " + sessionIdStatuses + ""
                + "}";
    }
}
