// Stand-in for the maker's UI kit (miui.os): the platform Build, plus whether this is a global (outside China) build.
package miui.os;

public class Build extends android.os.Build {
    /** Global builds carry "_global" in their ro.product.mod_device property. */
    public static final boolean IS_GLOBAL_BUILD =
            android.os.SystemProperties.get("ro.product.mod_device", "").contains("_global");
}
