// Stand-in for the maker's haptic library (haptic.HapticFeedbackHelper): no vendor haptic engine here, effects are played on the platform Vibrator.
package haptic;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class HapticFeedbackHelper {
    private static final long EFFECT_MILLIS = 20;

    private final Vibrator vibrator;

    public HapticFeedbackHelper(Context context) {
        vibrator = context == null ? null : (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** Whether the vendor haptic engine is present; it never is on this stand-in. */
    public boolean isSupported() {
        return false;
    }

    public boolean performHapticFeedback(int effectId) {
        return play(EFFECT_MILLIS);
    }

    public boolean performHaptic(int effectId) {
        return play(EFFECT_MILLIS);
    }

    /** Ext effects have a strength level; a repeated one is played once. */
    public boolean performExtHapticFeedback(int effectId, int level, boolean repeat) {
        return play(EFFECT_MILLIS * Math.max(1, level));
    }

    public void cancel() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    private boolean play(long millis) {
        if (vibrator == null || !vibrator.hasVibrator()) {
            return false;
        }
        vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
        return true;
    }
}
