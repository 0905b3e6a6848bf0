/*
 * Lets the user pin or remove three shortcuts, TRANSIT, MIPAY and MIFARE_CARD, through checkboxes.
 * onCreatePreferencesImpl inflates the screen and registers this fragment as the change listener
 * on each checkbox. onStart resyncs the checks with ShortcutUtils.isShortcutPinned.
 * onPreferenceChange maps a key to a create or remove call, and the success of that call decides
 * whether the new check state is kept.
 */
package com.miui.dalmedor.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.widget.BasePreferenceFragment;
import com.miui.dalmedor.util.ShortcutUtils;
import com.miui.dalmedor.util.ShortcutUtils.ShortcutType;

public class ShortcutSettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
    private CheckBoxPreference transitShortcutPref;
    private CheckBoxPreference mipayShortcutPref;
    private CheckBoxPreference mifareShortcutPref;

    /**
     * Returns true only for result 0. Result 1 shows a failure toast and result 2 a
     * too-short-interval toast; any other value returns false with no message, so the checkbox
     * stays unchecked.
     */
    private boolean createShortcut(ShortcutType shortcutType) {
        Context context = getContext();
        int res = ShortcutUtils.createShortcut(context, shortcutType);
        if (res == 1) {
            Toast.makeText(context, R.string.uni_settings_shortcut_create_fail, Toast.LENGTH_LONG)
                    .show();
        } else if (res == 0) {
            return true;
        } else if (res == 2) {
            Toast.makeText(context, R.string.uni_settings_shortcut_create_short_interval,
                    Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Each lookup is cast without a null check, so the XML resource must define all three keys.
     */
    private void bindShortcutPreferences() {
        transitShortcutPref =
                (CheckBoxPreference) findPreference(
                        "uni_settings_shortcut_transit");
        transitShortcutPref.setOnPreferenceChangeListener(this);
        mipayShortcutPref =
                (CheckBoxPreference) findPreference(
                        "uni_settings_shortcut_mipay");
        mipayShortcutPref.setOnPreferenceChangeListener(this);
        mifareShortcutPref =
                (CheckBoxPreference) findPreference(
                        "uni_settings_shortcut_mifare_card");
        mifareShortcutPref.setOnPreferenceChangeListener(this);
    }

    /**
     * Returns the removal result directly and shows a toast on failure, in which case the checkbox
     * stays checked.
     */
    private boolean deleteShortcut(ShortcutType shortcutType) {
        Context context = getContext();
        boolean res = ShortcutUtils.removeShortcut(context, shortcutType);
        if (!res) {
            Toast.makeText(context, R.string.uni_settings_shortcut_delete_fail, Toast.LENGTH_LONG)
                    .show();
        }
        return res;
    }

    @Override
    protected void onCreatePreferencesImpl(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.uni_shortcut_setting_preference);
        bindShortcutPreferences();
    }

    @Override
    public void onStart() {
        // Re-reads the pinned state each time the fragment starts, so the checks reflect what
        // ShortcutUtils reports now rather than a stored value.
        super.onStart();
        transitShortcutPref.setChecked(
                ShortcutUtils.isShortcutPinned(getContext(), ShortcutType.TRANSIT));
        mipayShortcutPref.setChecked(
                ShortcutUtils.isShortcutPinned(getContext(), ShortcutType.MIPAY));
        mifareShortcutPref.setChecked(
                ShortcutUtils.isShortcutPinned(getContext(), ShortcutType.MIFARE_CARD));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Keys outside the three cases leave result true, which accepts the change.
        boolean result = true;

        String key = preference.getKey();
        // Returning false from this listener makes androidx discard the new value, so a failed
        // create or remove leaves the checkbox as it was.
        boolean isChecked = (Boolean) newValue;
        switch (key) {
            case "uni_settings_shortcut_transit":
                result =
                        isChecked
                                ? createShortcut(ShortcutType.TRANSIT)
                                : deleteShortcut(ShortcutType.TRANSIT);
                break;
            case "uni_settings_shortcut_mipay":
                result =
                        isChecked
                                ? createShortcut(ShortcutType.MIPAY)
                                : deleteShortcut(ShortcutType.MIPAY);
                break;
            case "uni_settings_shortcut_mifare_card":
                result =
                        isChecked
                                ? createShortcut(ShortcutType.MIFARE_CARD)
                                : deleteShortcut(ShortcutType.MIFARE_CARD);
                break;
            default:
                break;
        }
        return result;
    }
}
