// Stand-in for the UWB support library (com.google.uwb.support): a FiRa protocol version (major, minor).
package uwbsupport;

public class UwbAddressParams {
    private final int major;
    private final int minor;

    public UwbAddressParams(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
