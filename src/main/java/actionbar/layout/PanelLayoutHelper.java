package actionbar.layout;

import android.graphics.Rect;

import miuix.appcompat.app.d0_2;

/**
 * Resolves panel insets, offset and width, and classifies compact and portrait states.
 */
public interface PanelLayoutHelper {
    int resolveInsets(d0_2.d_2 window, d0_2.b_2 panel, Rect outPaddings);

    int resolveOffset(d0_2.b_2 panel, int sideOverlay);

    int resolveWidth(d0_2.e_2 layout, d0_2.b_2 panel);

    boolean isCompact(d0_2.c_2 compat);

    boolean isPortraitMode(int orientation);
}
