// Stand-in for the maker's UI kit blur (blur.*): blurs a view's own content with the platform's RenderEffect (API 31+).
package blur;

import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public final class ViewBlurUtils {
    private static final Map<View, Boolean> BLUR_ENABLED = new WeakHashMap<>();

    private ViewBlurUtils() {
    }

    public static void setBlurEnabled(View view, boolean enabled) {
        BLUR_ENABLED.put(view, enabled);
        if (!enabled) {
            setBlurRadius(view, 0);
        }
    }

    public static boolean isBlurEnabled(View view) {
        return Boolean.TRUE.equals(BLUR_ENABLED.get(view));
    }

    /** Radius in pixels; 0 removes the blur. Does nothing before API 31 or while blur is off. */
    public static void setBlurRadius(View view, int radius) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        if (radius <= 0 || !isBlurEnabled(view)) {
            view.setRenderEffect(null);
        } else {
            view.setRenderEffect(RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP));
        }
    }
}
