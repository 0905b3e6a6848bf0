package display;

import android.graphics.Point;

/**
 * A screen's size in pixels and the flags worked out for it (screen.aspect.ScreenAspectHelper sets
 * them from the size's aspect ratio).
 */
public class ScreenConfig {
    public final Point size = new Point();
    public int flags;
}
