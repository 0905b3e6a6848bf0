/*
 * Reuses the service access check for door card parameter calibration, adding the given bspId as
 * bspSelectCardVersion.
 */
package tsm.request;

public class DoorCardCalibrationRequest extends CheckServiceAccessRequest {

    public DoorCardCalibrationRequest(String bspId) {
        super("DOOR_CARD", "DOOR_CARD_PARAMETER_CALIBRATION", null);
        addParam("bspSelectCardVersion", bspId);
    }
}
