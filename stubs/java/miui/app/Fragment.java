// Stand-in for the maker's UI kit (miui.app): hands on to the platform Fragment.
package miui.app;

public class Fragment extends android.app.Fragment {
}
