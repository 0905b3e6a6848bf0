// Stand-in for the maker's UI kit (miuix.view): haptic feedback through the platform's View.performHapticFeedback.
package miuix.view;

import android.view.View;

public final class HapticCompat {
    private HapticCompat() {
    }

    /** Whether the device's haptic engine is of at least the given version; the stand-in has none of the kit's engine. */
    public static boolean supportsVersion(String version) {
        return false;
    }

    public static boolean performHapticFeedback(View view, int feedbackConstant) {
        return view.performHapticFeedback(HapticFeedbackConstants.toPlatform(feedbackConstant));
    }

    /** Plays the feedback after the current frame; the fallback is used where the first is not known. */
    public static void performHapticFeedbackAsync(final View view, final int feedbackConstant, final int fallbackConstant) {
        view.post(new Runnable() {
            @Override
            public void run() {
                if (!performHapticFeedback(view, feedbackConstant)) {
                    performHapticFeedback(view, fallbackConstant);
                }
            }
        });
    }
}
