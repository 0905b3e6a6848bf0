// Stand-in for the maker's UI kit (miuix.preference).
package miuix.preference;

public class PreferenceCategory extends androidx.preference.PreferenceCategory {
}
