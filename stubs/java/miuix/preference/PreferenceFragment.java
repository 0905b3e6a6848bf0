// Stand-in for the maker's UI kit (miuix.preference): hands on to androidx's PreferenceFragmentCompat.
package miuix.preference;

public abstract class PreferenceFragment extends androidx.preference.PreferenceFragmentCompat {
}
