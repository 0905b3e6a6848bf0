/*
 * Holds a status byte, a session count and the matching array of session ids.
 */
package nxp.uwb;

import java.util.Arrays;

public class SessionIdList {

    private byte status;
    private int numberOfSessions;
    private Long[] sessionIdList;

    public SessionIdList(byte status, int numberOfSessions, Long[] sessionIdList) {
        this.status = status;
        this.numberOfSessions = numberOfSessions;
        this.sessionIdList = sessionIdList;
    }

    /**
     * The count is stored as given and is not derived from the array length.
     */
    public int getNumberOfSessions() {
        return numberOfSessions;
    }

    /**
     * Returns a clone so callers cannot change the stored array; it throws NullPointerException if
     * the object was built with a null array.
     */
    public Long[] getSessionIdList(){
        return sessionIdList.clone();
    }
    @Override
    public String toString() {
        return "NxpUwbEseSessionIdList " +
                "{" +
                " mStatus = " + status +
                ", mNumberOfSessions = " + numberOfSessions +
                ", sessionIdList = " + Arrays.toString(sessionIdList) +
                "}";
    }
}
