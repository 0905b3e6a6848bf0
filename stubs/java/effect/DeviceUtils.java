// Stand-in for the maker's UI kit effects (effect.DeviceUtils): the device's performance level (0 low, 1 middle, 2 high).
package effect;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** Taken from the number of processors: 8 or more is high, 4 or more middle, else low. */
    public static int getDeviceLevel() {
        int cores = Runtime.getRuntime().availableProcessors();
        return cores >= 8 ? 2 : cores >= 4 ? 1 : 0;
    }
}
