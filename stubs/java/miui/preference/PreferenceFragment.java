// Stand-in for the maker's UI kit (miui.preference).
package miui.preference;

public abstract class PreferenceFragment extends android.preference.PreferenceFragment {
}
