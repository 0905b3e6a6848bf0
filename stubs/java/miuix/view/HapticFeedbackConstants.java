// Stand-in for the maker's UI kit (miuix.view): the kit's haptic feedback constants.
package miuix.view;

public final class HapticFeedbackConstants {
    private static final int BASE = 0x10000000;
    public static final int POPUP = BASE + 1;
    public static final int CHECK_FEEDBACK = BASE + 2;
    public static final int FALLBACK_FEEDBACK = BASE + 3;
    public static final int MIUI_SWITCH = BASE + 4;

    private HapticFeedbackConstants() {
    }

    /** The platform constant played for a kit constant. */
    static int toPlatform(int constant) {
        switch (constant) {
            case CHECK_FEEDBACK:
            case MIUI_SWITCH:
                return android.view.HapticFeedbackConstants.CLOCK_TICK;
            case POPUP:
            case FALLBACK_FEEDBACK:
                return android.view.HapticFeedbackConstants.VIRTUAL_KEY;
            default:
                return constant;
        }
    }
}
