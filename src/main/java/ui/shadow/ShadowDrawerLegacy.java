/*
 * The same drawer, except that the paint's shadow layer is also reset each time the density-scaled
 * offsets and blur radius are recomputed.
 */
package ui.shadow;

import android.content.Context;

public class ShadowDrawerLegacy extends ShadowDrawer {

    public ShadowDrawerLegacy(Context context, ShadowStyle style, boolean darkMode) {
        super(context, style, darkMode);
    }

    @Override
    protected void updateShadowParams(float density, ShadowStyle style) {
        super.updateShadowParams(density, style);
        paint.setShadowLayer(blurRadius, offsetX, offsetY, shadowColor);
    }
}
