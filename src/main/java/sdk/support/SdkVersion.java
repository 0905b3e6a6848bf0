package sdk.support;

/**
 * This class stores the current version of the SDK, expressed in the "major.minor.patch" syntax.
 */
public class SdkVersion {
    /**
     * Yields "accountsdk-18.11.26". Public and non-final, so any code may overwrite it.
     */
    public static String version = String.format("accountsdk-%d.%d.%d", 18, 11, 26);

    /**
     * Returns the current version of the SDK.
     *
     * @return The current version of the SDK.
     */
    public static String getVersion() {
        return version;
    }
}
