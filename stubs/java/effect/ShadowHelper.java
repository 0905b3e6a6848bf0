// Stand-in for the maker's UI kit effects (effect.ShadowHelper): the vendor view shadow is not on this platform; set/clear map to the view's elevation shadow.
package effect;

import android.view.View;

public final class ShadowHelper {
    /** The vendor's per-view shadow is not present, so callers draw their own shadow. */
    public static final boolean isShadowSupported = false;

    private ShadowHelper() {
    }

    public static void setShadow(View view, int color, float offsetX, float offsetY, float blurRadius, float scale, boolean enabled) {
        if (!enabled) {
            clearShadow(view);
            return;
        }
        view.setOutlineAmbientShadowColor(color);
        view.setOutlineSpotShadowColor(color);
        view.setElevation(blurRadius * scale);
        view.setTranslationZ(Math.max(0f, offsetY));
    }

    public static void clearShadow(View view) {
        view.setElevation(0f);
        view.setTranslationZ(0f);
    }
}
