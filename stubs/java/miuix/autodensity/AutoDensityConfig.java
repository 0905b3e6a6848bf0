// Stand-in for the maker's UI kit (miuix.autodensity): the kit's display-density adaptation, which the stand-in leaves at the system density.
package miuix.autodensity;

import android.app.Application;

public final class AutoDensityConfig {
    private AutoDensityConfig() {
    }

    /** The kit adapts the density of apps that ask for it; the stand-in keeps the system density for all. */
    public static void init(Application application) {
    }
}
