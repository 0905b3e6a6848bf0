// Stand-in for the maker's UI kit blur (blur.*): whether blur may be used, and applying a blur result to a view.
package blur;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import miuix.core.util.SystemProperties;

public final class BlurSupport {
    private BlurSupport() {
    }

    /** The device can blur: API 31+ and the compositor reports background blur support. */
    public static boolean isEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && SystemProperties.getBoolean("ro.surface_flinger.supports_background_blur", false);
    }

    /** The user has not turned window blurs off. */
    public static boolean isFeatureEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "disable_window_blurs", 0) == 0;
    }

    public static void applyBlur(View view, BlurEffect.BlurResult result) {
        if (result == null) {
            return;
        }
        ViewBlurUtils.setBlurRadius(view, result.radius);
        view.setBackground(new ColorDrawable(topColor(result.colorStops, 1f)));
    }

    /**
     * Lays the colour between the two fills over the view, mixed by their progress: the start
     * fill fades out as the end fill fades in.
     */
    public static void applyColorFill(View view, BlurEffect.ColorStops stops,
                                      BlurEffect.ColorStops.ColorStopsBuilder startFill,
                                      BlurEffect.ColorStops.ColorStopsBuilder endFill) {
        float progress = endFill.getProgress();
        int start = topColor(startFill.getStops(), 1f - progress);
        int end = topColor(endFill.getStops() != null ? endFill.getStops() : stops, progress);
        view.setBackground(new ColorDrawable(mix(start, end)));
    }

    private static int topColor(BlurEffect.ColorStops stops, float weight) {
        if (stops == null || stops.colors == null || stops.colors.length == 0) {
            return Color.TRANSPARENT;
        }
        int color = stops.colors[stops.colors.length - 1];
        return Color.argb(Math.round(Color.alpha(color) * weight), Color.red(color), Color.green(color), Color.blue(color));
    }

    private static int mix(int a, int b) {
        return Color.argb(Math.min(255, Color.alpha(a) + Color.alpha(b)),
                (Color.red(a) + Color.red(b)) / 2,
                (Color.green(a) + Color.green(b)) / 2,
                (Color.blue(a) + Color.blue(b)) / 2);
    }
}
