// Stand-in for the maker's UI kit (miuix.preference).
package miuix.preference;

public class RadioButtonPreferenceCategory extends PreferenceCategory {
}
