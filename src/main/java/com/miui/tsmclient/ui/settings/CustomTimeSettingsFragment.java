/*
 * Edits one card's custom time window. onCreate loads the entry for the AID in the arguments from
 * RfCardsCustomTimeManager, and onViewCreated builds a custom action bar and binds the preferences
 * to that entry. The checkbox and the time pickers change timeInfo directly and update the shown
 * text. Confirm rejects equal start and end times and conflicts, then stores the entry, sets
 * result 1 and finishes. Cancel compares the manager's stored entry with timeInfo and asks before
 * discarding changes.
 */
package com.miui.tsmclient.ui.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.RfCardCustomTimeInfo;
import com.miui.dalmedor.entity.RfCardsCustomTimeManager;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.ui.widget.BasePreferenceFragment;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.util.DialogUtils;

import java.util.Locale;

import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.TimePickerDialog;
import miuix.pickerwidget.widget.TimePicker;
import miuix.preference.TextPreference;

public class CustomTimeSettingsFragment extends BasePreferenceFragment {
    /**
     * Loaded in onCreate, changed in place by the checkbox and pickers, and saved only by the
     * confirm button.
     */
    private RfCardCustomTimeInfo timeInfo;
    private String cardAid;

    /**
     * Produces zero-padded 24-hour text, with Locale.US keeping ASCII digits. For example, 7 and 5
     * become "07:05".
     */
    private String formatTime(int hour, int min) {
        return String.format(Locale.US, "%02d:%02d", hour, min);
    }

    private TextPreference findEndTimePreference() {
        return (TextPreference) findPreference("key_set_clock_end_time");
    }

    private TextPreference findStartTimePreference() {
        return (TextPreference) findPreference("key_set_clock_start_time");
    }

    /**
     * When the manager reports a conflict, this shows an explanatory dialog and returns true so
     * the caller stops before saving.
     */
    private boolean checkTimeConflict() {
        RfCardsCustomTimeManager manager = RfCardsCustomTimeManager.getInstance(getContext());
        if (manager.hasTimeConflict(timeInfo)) {
            AlertDialogFragment dialogFragment = new AlertDialogFragment.Builder(1)
                    .setTitle(getString(R.string.swiping_setting_card_check_time_title))
                    .setMessage(getString(R.string.swiping_setting_card_check_time_conflict))
                    .build();
            dialogFragment.setPositiveButtonRes(R.string.tips_confirm, null);
            DialogUtils.showDialogAllowingStateLoss(
                    dialogFragment, getFragmentManager(), "miuix");
            return true;
        }
        return false;
    }

    private void setupActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getAppCompatActionBar();
        if (actionBar != null) {
            // DISPLAY_SHOW_CUSTOM as the only option shows just the
            // custom view inflated below.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View customAcionBarView = LayoutInflater.from(getContext()).inflate(
                    R.layout.action_bar_custom_time_settings, null);
            customAcionBarView.findViewById(R.id.confirm_iv).setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void onSafeClick(View view) {
                    // Equal start and end times are checked first and shown as a toast. The
                    // conflict dialog is shown only after that check passes.
                    boolean timeEqual = timeInfo.equalStartTimeAndEndTime();

                    if (timeEqual) {
                        Toast.makeText(getContext(), R.string.swiping_setting_card_check_time_equal, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (checkTimeConflict()) {
                        return;
                    }
                    RfCardsCustomTimeManager manager = RfCardsCustomTimeManager.getInstance(getContext());
                    // putCard updates the manager and updateCardsToPref persists it. Result code 1
                    // tells the calling settings screen to refresh its summaries.
                    manager.putCard(timeInfo);
                    manager.updateCardsToPref();
                    getActivity().setResult(1, null);
                    getActivity().finish();
                }
            });
            customAcionBarView.findViewById(R.id.cancel_iv).setOnClickListener(new DebouncedClickListener()  {
                @Override
                protected void onSafeClick(View view) {
                    confirmExitWithoutSaving();
                }
            });
            actionBar.setCustomView(customAcionBarView,
                            new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Both time rows start enabled only when the entry is enabled. The listener keeps them in step
     * and returns true so the checkbox takes the new value.
     */
    private void initPreferences() {
        CheckBoxPreference enablePref = (CheckBoxPreference) findPreference("key_custom_time_available");

        enablePref.setChecked(timeInfo.isEnable());
        findStartTimePreference().setEnabled(timeInfo.isEnable());
        findEndTimePreference().setEnabled(timeInfo.isEnable());
        findStartTimePreference().setText(
                formatTime(timeInfo.getStartHour(), timeInfo.getStartMinute()));
        findEndTimePreference().setText(
                formatTime(timeInfo.getEndHour(), timeInfo.getEndMinute()));
        enablePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Preference startPref,  endPref;
                startPref = findStartTimePreference();
                endPref = findEndTimePreference();
                Boolean enable = (Boolean) newValue;

                startPref.setEnabled(enable);
                endPref.setEnabled(enable);
                timeInfo.setEnable(enable);
                return true;
            }
        });
    }

    /**
     * Updates the shown text and the matching fields of timeInfo. A key matching neither time row
     * is ignored.
     */
    private void setTimeForKey(@NonNull String key, int hour, int minute) {
        if (TextUtils.equals(key, "key_set_clock_start_time")) {
            findStartTimePreference().setText(formatTime(hour, minute));
            timeInfo.setStartHour(hour);
            timeInfo.setStartMinute(minute);
            return;
        }
        if (TextUtils.equals(key, "key_set_clock_end_time")) {
            findEndTimePreference().setText(formatTime(hour, minute));
            timeInfo.setEndHour(hour);
            timeInfo.setEndMinute(minute);
        }
    }

    /**
     * The picker opens on the stored hour and minute for the chosen row in 24-hour mode. Its
     * result goes through setTimeForKey.
     */
    private void showTimePicker(@NonNull final String key) {
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                setTimeForKey(key, hour, minute);
            }
        };
        TimePickerDialog timePickerDialog;
        timePickerDialog = new TimePickerDialog(getContext(),
                timeSetListener, TextUtils.equals(key, "key_set_clock_start_time") ?
                timeInfo.getStartHour() : timeInfo.getEndHour(),
                TextUtils.equals(key, "key_set_clock_start_time") ?
                        timeInfo.getStartMinute() : timeInfo.getEndMinute(),
                true
        );
        timePickerDialog.setTitle(TextUtils.equals(key, "key_set_clock_start_time") ?
                R.string.swiping_setting_set_clock_time_start_title :
                R.string.swiping_setting_set_clock_time_end_title);
        timePickerDialog.show();
    }

    @Override
    protected void onCreatePreferencesImpl(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.card_setting_set_clock_preference);
    }

    /**
     * Finishes at once when the manager has no entry for this AID or its entry equals timeInfo.
     * Otherwise it asks first; Cancel keeps the screen open.
     */
    public void confirmExitWithoutSaving() {
        RfCardsCustomTimeManager manager = RfCardsCustomTimeManager.getInstance(getContext());
        RfCardCustomTimeInfo cardCustomTimeInfo = manager.getCard(cardAid);

        // finish directly if no changes made
        if ((cardCustomTimeInfo == null) || (cardCustomTimeInfo.equals(timeInfo))) {
            getActivity().finish();
            return;
        }

        AlertDialogFragment dialogFragment = new AlertDialogFragment.Builder(1)
                .setTitle(getString(R.string.swiping_setting_card_abandon_custom_time_title))
                .setMessage(getString(R.string.swiping_setting_card_abandon_custom_time_message))
                .build();
        dialogFragment.setPositiveButtonRes(
                R.string.swiping_setting_card_abandon_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().finish();
                    }
                });
        dialogFragment.setNegativeButtonRes(R.string.cancel, null);
        DialogUtils.showDialogAllowingStateLoss(dialogFragment, getFragmentManager(),
                "miuix");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The arguments must be present, since getArguments is dereferenced without a check.
        cardAid = getArguments().getString("bundle_key_card_aid");

        RfCardsCustomTimeManager manager = RfCardsCustomTimeManager.getInstance(getContext());
        timeInfo = manager.getCard(cardAid);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        setupActionBar();
        initPreferences();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Every click is marked handled here without reaching the base class. The checkbox is
        // handled by its change listener instead.
        if(preference instanceof TextPreference) {
            showTimePicker(preference.getKey());
        }
        return true;
    }
}
