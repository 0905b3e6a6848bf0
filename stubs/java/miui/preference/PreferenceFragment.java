// Stand-in for the maker's UI kit (miui.preference): hands on to the platform PreferenceFragment.
package miui.preference;

import android.app.ActionBar;
import android.app.Activity;

public abstract class PreferenceFragment extends android.preference.PreferenceFragment {
    /** The host activity's action bar; null when there is none. */
    public ActionBar getActionBar() {
        Activity activity = getActivity();
        return activity == null ? null : activity.getActionBar();
    }
}
