// Stand-in for the maker's UI kit (miui.app): hands on to the platform Fragment.
package miui.app;

public class Fragment extends android.app.Fragment {
    /** The host activity's action bar; null when there is none. */
    public android.app.ActionBar getActionBar() {
        android.app.Activity activity = getActivity();
        return activity == null ? null : activity.getActionBar();
    }
}
