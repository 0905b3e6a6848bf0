// Stand-in for the maker's UI kit (miuix.appcompat): the kit's per-activity screen-state refresh, a no-op in the stand-in.
package miuix.appcompat.app;

import android.app.Activity;

public final class ScreenStateHelper {
    private ScreenStateHelper() {
    }

    /** Called on create, resume and configuration change; the stand-in keeps no screen state. */
    public static void update(Activity activity) {
    }
}
