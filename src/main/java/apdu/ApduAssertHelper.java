package apdu;

import com.miui.dalmedor.util.AppEnvironment;

/**
 * Holds the APDU step-through the app registers at start; TSM sessions ask it for the asserter
 * (null when none is registered). The step-through is a tool of the preview (staging) build: on
 * other builds sessions get none and run without stopping.
 */
public final class ApduAssertHelper {
    private static volatile ExtAppConfigResponse asserter;

    private ApduAssertHelper() {
    }

    public static void register(ExtAppConfigResponse apduAsserter) {
        asserter = apduAsserter;
    }

    public static ExtAppConfigResponse getAsserter() {
        return AppEnvironment.isPreviewMode() ? asserter : null;
    }
}
