/*
 * Carries only the status byte of a periodic TX test notification, printed for logging.
 */
package uwb.core;

public class PeriodicTxStatusEvent {
    private int status;

    public PeriodicTxStatusEvent(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "UwbTestPeriodicTxStatusEvent {  Status = " + status + "}";
    }
}
