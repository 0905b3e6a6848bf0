// Stand-in for the maker's UI kit (miuix.preference): a category whose radio-button children hold one choice.
package miuix.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

public class RadioButtonPreferenceCategory extends PreferenceCategory {
    public RadioButtonPreferenceCategory(Context context) {
        super(context);
    }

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
        int index = getCheckedIndex();
        return index < 0 ? null : getPreference(index);
    }

    /** The position of the checked child, or -1 when none is checked. */
    public int getCheckedIndex() {
        for (int i = 0; i < getPreferenceCount(); i++) {
            Preference child = getPreference(i);
            if (child instanceof TwoStatePreference && ((TwoStatePreference) child).isChecked()) {
                return i;
            }
        }
        return -1;
    }
}
