package display;

import android.content.res.Configuration;
import android.graphics.Point;

public class DisplayUtils {
    /**
     * Whether a window of windowSize fills a screen of screenSize: both sides are equal once the
     * screen's sides are taken in the configuration's orientation (landscape: the longer side is
     * the width).
     */
    public static boolean isSizeMatch(Configuration configuration, Point windowSize, Point screenSize) {
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape != (screenWidth > screenHeight)) {
            screenWidth = screenSize.y;
            screenHeight = screenSize.x;
        }
        return windowSize.x == screenWidth && windowSize.y == screenHeight;
    }
}
