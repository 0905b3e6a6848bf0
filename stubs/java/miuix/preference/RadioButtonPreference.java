// Stand-in for the maker's UI kit (miuix.preference): a check box preference that behaves as a radio button.
package miuix.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceGroup;

public class RadioButtonPreference extends androidx.preference.CheckBoxPreference {
    public RadioButtonPreference(Context context) {
        super(context);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A click checks this one (a checked radio stays checked) and unchecks its siblings. */
    @Override
    protected void onClick() {
        if (isChecked() || !callChangeListener(true)) {
            return;
        }
        PreferenceGroup parent = getParent();
        if (parent instanceof RadioButtonPreferenceCategory) {
            ((RadioButtonPreferenceCategory) parent).setCheckedPreference(this);
        } else {
            setChecked(true);
        }
    }
}
