// Stand-in for the maker's UI kit (miui.preference): a platform check box preference that behaves as a radio button.
package miui.preference;

import android.content.Context;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;

public class RadioButtonPreference extends android.preference.CheckBoxPreference {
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
