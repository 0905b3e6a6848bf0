/*
 * Wraps one integer status and renders it as a brace-delimited string for logging.
 */
package nxp.uwb;

public class MlDownloadNtf {
    int status;

    public MlDownloadNtf(int status) {
        this.status = status;
    }
    @Override
    public String toString() {
        return
                " NxpUwbMlDownloadNtf " +
                "{" +
                " Status = " + status +
                "}";
    }

}
