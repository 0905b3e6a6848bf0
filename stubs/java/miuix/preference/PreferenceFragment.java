// Stand-in for the maker's UI kit (miuix.preference).
package miuix.preference;

public abstract class PreferenceFragment extends androidx.preference.PreferenceFragmentCompat {
}
