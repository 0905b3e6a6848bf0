// Stand-in for the maker's UI kit (miui.os).
package miui.os;

public class Build extends android.os.Build {
}
