package nxp.uwb;

import java.util.Arrays;

/**
 * This class is used to retrieve the current scheduling status of all UWB sessions running
 * in UWB controller scheduler.
 */
public class SchedulerStatusData {
    /**
     * The count is stored separately and never checked against sessionData.length. The array
     * reference is kept as given, and a null array prints as "null".
     */
    int sessionCount;
    SchedulerSessionData[] sessionData;

    /**
     * Parameters contains the result of SchedulerStatusData.
     *
     * @param sessionCount
     * @param sessionData
     */
    public SchedulerStatusData(int sessionCount, SchedulerSessionData[] sessionData) {
        this.sessionCount = sessionCount;
        this.sessionData = sessionData;
    }

    @Override
    public String toString() {
        return "SchedulerStatusData {" +
                ", sessionCount = " + sessionCount +
                ", sessionData = " + Arrays.toString(sessionData) +
                "}";
    }
}
