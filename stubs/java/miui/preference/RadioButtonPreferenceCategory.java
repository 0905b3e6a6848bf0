// Stand-in for the maker's UI kit (miui.preference).
package miui.preference;

public class RadioButtonPreferenceCategory extends android.preference.PreferenceCategory {
}
