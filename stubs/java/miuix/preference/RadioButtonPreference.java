// Stand-in for the maker's UI kit (miuix.preference).
package miuix.preference;

public class RadioButtonPreference extends androidx.preference.CheckBoxPreference {
}
