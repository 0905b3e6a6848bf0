package constants;

/** Time spans in milliseconds. */
public final class TimeConstants {
    public static final int ONE_SECOND = 1000;
    public static final int ONE_DAY = 24 * 60 * 60 * ONE_SECOND;
    /** The default interval between two pages of an auto-scrolling banner. */
    public static final int DEFAULT_PERIOD = 3 * ONE_SECOND;

    private TimeConstants() {
    }
}
