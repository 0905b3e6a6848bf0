// Stand-in for the system nearby BLE service's state codes (com.android.bluetooth.ble.app).
package nearbystate;

/**
 * Names the state codes the nearby service answers with, for logs.
 */
public final class NearbyStates {
    private NearbyStates() {
    }

    public static String describe(int state) {
        switch (state) {
            case 0:
                return "SUCCESS";
            case -10:
                return "NO_SERVICE";
            default:
                return "STATE_" + state;
        }
    }
}
