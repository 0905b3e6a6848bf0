// Stand-in for the maker's UI kit (miui.preference).
package miui.preference;

public class RadioButtonPreference extends android.preference.CheckBoxPreference {
}
