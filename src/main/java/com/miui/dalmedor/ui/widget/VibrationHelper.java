/*
 * Plays one of four predefined haptic effects, chosen by an integer type from 0 to 3, through the
 * first mechanism the device offers. The static patterns map holds each HapticEffect, whose -1
 * defaults mark a constant as unset. vibrate works from the compat constant, to the helper's
 * haptic or ext constant, and finally to a raw Vibrator pattern. The Vibrator is fetched lazily on
 * the first pattern use, and cancel stops both it and the haptic helper.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.os.Vibrator;

import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ReflectionUtils;

import java.util.HashMap;
import java.util.Map;

import haptic.HapticFeedbackHelper;
import miuix.view.HapticCompat;

public class VibrationHelper {
    private Context context;
    private Vibrator vibrator;
    private HapticFeedbackHelper hapticHelper;

    /**
     * Keyed by HapticEffect.type, and vibrate looks effects up here by that key.
     */
    public static final Map<Integer, HapticEffect> patterns = new HashMap<>();

    static {
        // All four effects set a compat constant, so where HapticCompat.supportsVersion("2.0")
        // holds, none of the later fallbacks run.
        HapticEffect activated = new HapticEffect(0);
        activated.setExtHapticConstant(miuix.view.HapticFeedbackConstants.MIUI_SWITCH);
        activated.setLevel(2);
        activated.setCompatConstant(206);
        // Wait 0 ms, vibrate 20, pause 60, vibrate 20. Because the pattern has more than one
        // entry, vibratePattern plays it through the pattern overload.
        activated.setTimings(new long[]{0,
                20, 60,
                20});
        // Passed by vibratePattern as Vibrator.vibrate's repeat index, where -1 plays the pattern
        // once.
        activated.setAmplitude(-1);
        patterns.put(activated.type, activated);

        HapticEffect deactivated = new HapticEffect(1);
        // Only this effect sets a haptic constant, so it alone can take the
        // isSupportExtHapticFeedback branch.
        deactivated.setHapticConstant(167);
        deactivated.setExtHapticConstant(miuix.view.HapticFeedbackConstants.MIUI_SWITCH);
        deactivated.setLevel(2);
        deactivated.setCompatConstant(206);
        deactivated.setTimings(new long[]{500});
        patterns.put(deactivated.type, deactivated);

        // Without haptic or ext constants, success and pressed go straight from the compat check
        // to a single vibration of 500 ms or 200 ms.
        HapticEffect success = new HapticEffect(2);
        success.setCompatConstant(206);
        success.setTimings(new long[]{500});
        patterns.put(success.type, success);

        HapticEffect pressed = new HapticEffect(3);
        pressed.setCompatConstant(214);
        pressed.setTimings(new long[]{200});
        patterns.put(pressed.type, pressed);
    }

    public VibrationHelper(Context context) {
        hapticHelper = new HapticFeedbackHelper(context);
        this.context = context;
    }

    /**
     * A single timing entry is a one-shot vibration of that many milliseconds; for example,
     * success vibrates for 500.
     */
    private void vibratePattern(HapticEffect effect) {
        ensureVibrator();

        long[] timings = effect.getTimings();
        if (timings == null || timings.length == 0) {
            Logger.i("vibration pattern is invalid");
            return;
        }

        if (timings.length > 1) {
            vibrator.vibrate(timings, effect.getAmplitude());
        } else {
            vibrator.vibrate(timings[0]);
        }
    }

    private void ensureVibrator() {
        if (vibrator == null) {
            // Looked up once and kept; cancel reaches the Vibrator only after a pattern has been
            // played.
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    public void cancel() {
        if (vibrator != null) {
            Logger.i("cancel vibrator");
            vibrator.cancel();
        }

        if (hapticHelper != null) {
            Logger.i("cancel haptic feedback");
            hapticHelper.cancel();
        }
    }

    /**
     * Order: the compat constant if set and HapticCompat.supportsVersion("2.0") is true. Then, when the helper
     * is supported, the haptic constant if isSupportExtHapticFeedback accepts it, else the ext
     * constant. Last comes the Vibrator pattern.
     */
    public void vibrate(int type) {
        // Returns null for types outside 0 to 3, which makes the next line throw
        // NullPointerException.
        HapticEffect effect = patterns.get(type);
        if (effect.hasCompatConstant() && HapticCompat.supportsVersion("2.0")) {
            hapticHelper.performHapticFeedback(effect.getCompatConstant());
            return;
        }

        if (hapticHelper.isSupported()) {
            try {
                // The support check goes through reflection with an int parameter. Any failure,
                // including a missing method or a null result, is logged and treated as
                // unsupported, and the code falls through to the ext constant.
                int hapticConstant = effect.getHapticConstant();
                if (effect.hasHapticConstant()
                        && (boolean) ReflectionUtils.invokeMethod(hapticHelper, "isSupportExtHapticFeedback", new Class[]{int.class}, hapticConstant)) {
                    hapticHelper.performHapticFeedback(hapticConstant);
                    return;
                }
            } catch (Exception e) {
                Logger.e("isSupportExtHapticFeedback method: " + e);
            }

            if (effect.hasExtHapticConstant()) {
                // repeat is never set on these effects, so it is false, and level is the value
                // from the static block, 2 for activated and deactivated.
                hapticHelper.performExtHapticFeedback(effect.getExtHapticConstant(),
                        effect.getLevel(), effect.isRepeat());
                return;
            }
        }

        // Reached when the compat path is unavailable, and either the helper is unsupported or the
        // effect has no usable haptic or ext constant.
        vibratePattern(effect);
    }

    /**
     * Settings for one effect. The constants default to -1, so the has methods, which test for
     * values above -1, report them as unset; amplitude and level default to 0.
     */
    private static class HapticEffect {
        private int type;
        private int hapticConstant;
        private int extHapticConstant;
        private int compatConstant;
        private long[] timings;
        private int amplitude;
        private boolean repeat;
        private int level;

        public HapticEffect(int type) {
            this.type = type;
            this.hapticConstant = -1;
            this.extHapticConstant = -1;
            this.compatConstant = -1;
        }

        public int getHapticConstant() {
            return hapticConstant;
        }

        public int getExtHapticConstant() {
            return extHapticConstant;
        }

        public long[] getTimings() {
            return timings;
        }

        public int getAmplitude() {
            return amplitude;
        }

        public int getLevel() {
            return level;
        }

        public int getCompatConstant() {
            return compatConstant;
        }

        public boolean isRepeat() {
            return repeat;
        }

        public boolean hasHapticConstant() {
            return hapticConstant > -1;
        }

        public boolean hasExtHapticConstant() {
            return extHapticConstant > -1;
        }

        public boolean hasCompatConstant() {
            return compatConstant > -1;
        }

        public void setHapticConstant(int hapticConstant) {
            this.hapticConstant = hapticConstant;
        }

        public void setExtHapticConstant(int extHapticConstant) {
            this.extHapticConstant = extHapticConstant;
        }

        public void setTimings(long[] timings) {
            this.timings = timings;
        }

        public void setAmplitude(int amplitude) {
            this.amplitude = amplitude;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public void setCompatConstant(int compatConstant) {
            this.compatConstant = compatConstant;
        }
    }
}
