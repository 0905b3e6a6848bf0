package fold;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.miui.dalmedor.util.AppEnvironment;

/**
 * The fold state of the device: whether it folds (it has a hinge sensor), whether it is folded
 * now (a foldable showing a small screen), and whether an activity shares the screen.
 */
public class FoldStateHelper {
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_CLOSED = 1;
    public static final int STATE_OPENED = 2;

    private FoldStateHelper() {
    }

    public static boolean isFoldableDevice() {
        Context context = AppEnvironment.getContext();
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE);
    }

    /** {@link #STATE_UNKNOWN} on a device that does not fold. */
    public static int getFoldState(Context context) {
        if (context == null || !isFoldableDevice()) {
            return STATE_UNKNOWN;
        }
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp < 600 ? STATE_CLOSED : STATE_OPENED;
    }

    public static boolean isClosed(Context context) {
        return getFoldState(context) == STATE_CLOSED;
    }

    public static boolean isSplitMode(Activity activity) {
        return activity != null && activity.isInMultiWindowMode();
    }
}
