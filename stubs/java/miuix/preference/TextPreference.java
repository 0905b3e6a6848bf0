// Stand-in for the maker's UI kit (miuix.preference).
package miuix.preference;

public class TextPreference extends androidx.preference.Preference {
}
