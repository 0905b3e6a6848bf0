package apdu;

/**
 * Holds the APDU step-through the app registers at start; TSM sessions ask it for the asserter
 * (null when none is registered).
 */
public final class ApduAssertHelper {
    private static volatile ExtAppConfigResponse asserter;

    private ApduAssertHelper() {
    }

    public static void register(ExtAppConfigResponse apduAsserter) {
        asserter = apduAsserter;
    }

    public static ExtAppConfigResponse getAsserter() {
        return asserter;
    }
}
