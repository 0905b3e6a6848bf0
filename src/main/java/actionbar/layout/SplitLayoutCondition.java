package actionbar.layout;

import miuix.appcompat.app.d0_2;

public class SplitLayoutCondition implements LayoutCondition {
    @Override // actionbar.layout.LayoutCondition
    public boolean matches(d0_2.a_2 window) {
        int size = window.a;
        if (size <= 0) {
            return false;
        }
        // Clamped to at least 1 so the ratios below never divide by zero.
        int max = Math.max(window.c, 1);
        float sizeRatio = (Math.max(window.b, window.a) * 1.0f) / max;
        float secondaryRatio = (window.d * 1.0f) / max;
        boolean modeMatches = window.e && window.f == 2;
        boolean countMatches = !window.j && (window.e || window.h <= 480) && window.g >= 3;
        boolean lowThreshold = window.i;
        // Matches unless all four tests fail. Example: c=1000, a=350, b=0, d=400, i false gives
        // ratios 0.35 and 0.4, both below 0.4 and 0.45.
        if (sizeRatio < (lowThreshold ? 0.3f : 0.4f) && secondaryRatio < (lowThreshold ? 0.35f : 0.45f) && !countMatches && !modeMatches) {
            return false;
        }
        return true;
    }
}
