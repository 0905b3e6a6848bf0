/*
 * Tests a window state: it matches when the larger of size and altSize, or the secondary size, is
 * a big enough share of maxSize, when enough items are counted, or when mode 2 is active. A low
 * threshold lowers both share limits.
 */
package actionbar.layout;

import miuix.appcompat.app.WindowLayoutInfo;

public class SplitLayoutCondition implements LayoutCondition {
    @Override // actionbar.layout.LayoutCondition
    public boolean matches(WindowLayoutInfo.WindowState window) {
        int size = window.size;
        // A window with no positive size never matches, whatever its other fields hold.
        if (size <= 0) {
            return false;
        }
        // Clamped to at least 1 so the two ratio divisions never divide by zero.
        int max = Math.max(window.maxSize, 1);
        float sizeRatio = (Math.max(window.altSize, window.size) * 1.0f) / max;
        float secondaryRatio = (window.secondarySize * 1.0f) / max;
        boolean modeMatches = window.modeActive && window.mode == 2;
        boolean countMatches = !window.countBlocked && (window.modeActive || window.limitDp <= 480) && window.count >= 3;
        boolean lowThreshold = window.lowThreshold;
        // Matches unless all four tests fail. Example: maxSize=1000, size=350, altSize=0,
        // secondarySize=400, lowThreshold false gives ratios 0.35 and 0.4, both below 0.4 and 0.45.
        if (sizeRatio < (lowThreshold ? 0.3f : 0.4f) && secondaryRatio < (lowThreshold ? 0.35f : 0.45f) && !countMatches && !modeMatches) {
            return false;
        }
        return true;
    }
}
