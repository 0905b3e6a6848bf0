package nxp.uwb;

/**
 * This class contains the all session info for scheduling.
 * Will be used to store ranging status of session , number of successful/unsuccesful slots and priority
 */

public class SchedulerSessionData {

    /**
     * Fields are package-private and stored exactly as given. The constructor does no range or
     * consistency checks, for example on the counts or the priority.
     */
    long sessionId;
    int schedulerStatus;
    int noOfSuccessfulScheduling;
    int noOfUnsuccessfulScheduling;
    int priority;


    /**
     * SchedulerSessionData is class to containing all session info related to Controller scheduling parameters.
     *
     * @param sessionId
     * @param schedulerStatus
     * @param noOfSuccessfulScheduling
     * @param noOfUnsuccessfulScheduling
     * @param priority Value for the priority of session in UWB controller scheduler
     */
    public SchedulerSessionData(long sessionId,int schedulerStatus, int noOfSuccessfulScheduling, int noOfUnsuccessfulScheduling, int priority) {
        this.sessionId = sessionId;
        this.schedulerStatus = schedulerStatus;
        this.noOfSuccessfulScheduling = noOfSuccessfulScheduling;
        this.noOfUnsuccessfulScheduling = noOfUnsuccessfulScheduling;
        this.priority = priority;

    }

    @Override
    public String toString() {
        return "SchedulerSessionData {" +
                "sessionId = " + sessionId +
                ", schedulerStatus = " + schedulerStatus +
                ", noOfSuccessfulScheduling = " + noOfSuccessfulScheduling +
                ", noOfUnSuccessfulScheduling = " + noOfUnsuccessfulScheduling +
                ", priority = " + priority +
                "}";
    }
}
