// Stand-in for the maker's UI kit (miui.preference): a platform category whose radio-button children hold one choice.
package miui.preference;

import android.content.Context;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.util.AttributeSet;

public class RadioButtonPreferenceCategory extends android.preference.PreferenceCategory {
    public RadioButtonPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Checks the given child and unchecks the others; null unchecks all. */
    public void setCheckedPreference(Preference preference) {
        for (int i = 0; i < getPreferenceCount(); i++) {
            Preference child = getPreference(i);
            if (child instanceof TwoStatePreference) {
                ((TwoStatePreference) child).setChecked(child == preference);
            }
        }
    }

    public Preference getCheckedPreference() {
        for (int i = 0; i < getPreferenceCount(); i++) {
            Preference child = getPreference(i);
            if (child instanceof TwoStatePreference && ((TwoStatePreference) child).isChecked()) {
                return child;
            }
        }
        return null;
    }
}
