/*
 * Sets the ratio flags of a ScreenConfig from its height-to-width ratio, writing into the passed
 * object and returning it. When DisplayUtils reports that the size does not match the current
 * configuration, only one flag bit is cleared and the ratio is not computed.
 */
package screen.aspect;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;

import androidx.annotation.NonNull;

import display.DisplayUtils;
import display.ScreenConfig;

public class ScreenAspectHelper {
    @NonNull
    public static ScreenConfig resolveScreenRatio(final ScreenConfig config, final Context context, final Point point) {
        return applyScreenRatio(config, context, point);
    }

    @NonNull
    private static ScreenConfig applyScreenRatio(final ScreenConfig config, final Context context, final Point point) {
        final Configuration configuration = context.getResources().getConfiguration();
        if (!DisplayUtils.isSizeMatch(configuration, point, config.size)) {
            // -8193 equals ~8192, so only the 8192 bit is cleared and the other bits stay.
            config.flags &= -8193;
            return config;
        }
        float ratio = 0.0f;
        final Point size = config.size;
        if (size.x != 0) {
            // A width of 0 leaves the ratio at 0, which maps to flags 0.
            ratio = size.y * 1.0f / size.x;
        }
        return setRatioFlag(config, ratio);
    }

    @NonNull
    private static ScreenConfig setRatioFlag(final ScreenConfig config, final float ratio) {
        if (ratio <= 0.0f) {
            config.flags = 0;
        }
        else if (ratio >= 0.74f && ratio < 0.76f) {
            config.flags = 8195;
        }
        else if (ratio >= 1.32f && ratio < 1.34f) {
            config.flags = 8194;
        }
        else if (ratio >= 1.76f && ratio < 1.79f) {
            config.flags = 8193;
        }
        else {
            config.flags = 8196;
        }
        return config;
    }
}
