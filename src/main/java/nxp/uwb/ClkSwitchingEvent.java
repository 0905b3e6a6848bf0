/*
 * Holds a clock-switching status code and prints it for logging.
 */
package nxp.uwb;

public class ClkSwitchingEvent {
     int status;

    public ClkSwitchingEvent(int status) {
        this.status = status;
    }
    @Override
    public String toString() {
        return " NxpUwbTestClkSwitchingEvent {" +
                "  Status = " + status +
                "}";
    }
}
