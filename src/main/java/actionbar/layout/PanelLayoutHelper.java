/*
 * Contract for panel layout math: insets computed with a Rect of paddings, a panel offset from a
 * side overlay, a panel width, and compactness and portrait tests.
 */
package actionbar.layout;

import android.graphics.Rect;

import miuix.appcompat.app.WindowLayoutInfo;

public interface PanelLayoutHelper {
    int resolveInsets(WindowLayoutInfo.WindowInsetsState window, WindowLayoutInfo.Panel panel, Rect outPaddings);

    int resolveOffset(WindowLayoutInfo.Panel panel, int sideOverlay);

    int resolveWidth(WindowLayoutInfo.PanelLayout layout, WindowLayoutInfo.Panel panel);

    boolean isCompact(WindowLayoutInfo.CompatState compat);

    boolean isPortraitMode(int orientation);
}
