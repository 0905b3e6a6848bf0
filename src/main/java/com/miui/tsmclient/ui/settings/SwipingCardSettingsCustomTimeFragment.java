/*
 * Lets the user switch a per-card custom time window on or off and pick its start and end times,
 * then save it or discard it. The card is found by an AID passed in the arguments, and its
 * RfCardCustomTimeInfo is loaded once from RfCardsCustomTimeManager into mCustomTimeInfo. Checkbox
 * changes and time picks write straight into that object and into the preference rows. The confirm
 * icon checks for conflicts before storing and persisting the object. Cancel and back compare it
 * with the manager's entry to decide whether to ask before leaving.
 */
package com.miui.tsmclient.ui.settings;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.RfCardCustomTimeInfo;
import com.miui.dalmedor.entity.RfCardsCustomTimeManager;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.ui.widget.OnValidClickListener;
import com.miui.tsmclient.ui.widget.SimpleDialogFragment;

import java.util.Locale;

import miui.app.TimePickerDialog;
import miui.preference.PreferenceFragment;
import miui.preference.ValuePreference;
import miui.widget.TimePicker;

public class SwipingCardSettingsCustomTimeFragment extends PreferenceFragment {
    private static final String PREF_KEY_CUSTOM_TIME_AVAILABLE = "key_custom_time_available";
    private static final String PREF_KEY_SET_CLOCK_START_TIME = "key_set_clock_start_time";
    private static final String PREF_KEY_SET_CLOCK_END_TIME = "key_set_clock_end_time";
    /**
     * AID read from the fragment arguments and used as the lookup key into
     * RfCardsCustomTimeManager.
     */
    private String mCardAid;
    /**
     * Working copy of the card's settings that every edit on this screen mutates; it reaches the
     * manager only through the confirm icon.
     */
    private RfCardCustomTimeInfo mCustomTimeInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(R.style.Theme_Light_HomeAsUp);
        // The preference XML must be inflated here, before onViewCreated runs initPreference,
        // because findPreference returns nothing until then.
        addPreferencesFromResource(R.xml.card_setting_set_clock_preference);
        mCardAid = getArguments().getString(SwipingCardSettingsFragment.BUNDLE_KEY_CARD_AID);
        mCustomTimeInfo = RfCardsCustomTimeManager.getInstance(getContext()).getCard(mCardAid);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(R.color.swiping_card_settings_background);
        initActionBar();
        initPreference();
    }

    @Override
    public boolean onPreferenceTreeClick(
            PreferenceScreen preferenceScreen, Preference preference) {
        if (preference instanceof ValuePreference) {
            // The key is passed along so the picker knows whether the start row or the end row was
            // tapped.
            showTimePicker(preference.getKey());
        }
        // Returns true for every click, so each click counts as handled here, time rows or not.
        return true;
    }

    public void doBackPressed() {
        // Asks for confirmation only when equals reports that the manager's stored entry differs
        // from the edited object; otherwise the screen closes without saving.
        if (!RfCardsCustomTimeManager.getInstance(getContext()).getCard(mCardAid).equals(mCustomTimeInfo)) {
            SimpleDialogFragment dialogFragment = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                    .setTitle(getString(R.string.swiping_setting_card_abandon_custom_time_title))
                    .setMessage(getString(R.string.swiping_setting_card_abandon_custom_time_message))
                    .create();
            dialogFragment.setPositiveButton(R.string.swiping_setting_card_abandon_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Finishing without calling putCard drops the edits; no result code is set on
                    // this path.
                    getActivity().finish();
                }
            });
            dialogFragment.setNegativeButton(android.R.string.cancel, null);
            DialogUtils.showDialogAllowingStateLoss(dialogFragment, getFragmentManager(), null);
        } else {
            getActivity().finish();
        }
    }

    private void initPreference() {
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(PREF_KEY_CUSTOM_TIME_AVAILABLE);
        // The enabled flag drives both the checkbox and whether the two time rows can be tapped.
        checkBoxPreference.setChecked(mCustomTimeInfo.isEnable());
        getStartPreference().setEnabled(mCustomTimeInfo.isEnable());
        getEndPreference().setEnabled(mCustomTimeInfo.isEnable());
        getStartPreference().setValue(formatTime(mCustomTimeInfo.getStartHour(), mCustomTimeInfo.getStartMinute()));
        getEndPreference().setValue(formatTime(mCustomTimeInfo.getEndHour(), mCustomTimeInfo.getEndMinute()));
        checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                getStartPreference().setEnabled((Boolean) newValue);
                getEndPreference().setEnabled((Boolean) newValue);
                mCustomTimeInfo.setEnable((Boolean) newValue);
                // Returning true lets the checkbox keep its new state; the flag is only stored in
                // mCustomTimeInfo and is saved later by the confirm icon.
                return true;
            }
        });
    }

    private ValuePreference getStartPreference() {
        return (ValuePreference) findPreference(PREF_KEY_SET_CLOCK_START_TIME);
    }

    private ValuePreference getEndPreference() {
        return (ValuePreference) findPreference(PREF_KEY_SET_CLOCK_END_TIME);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            // The action bar's title and home-as-up are turned off so this custom layout supplies
            // the cancel and confirm icons instead.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.action_bar_custom_time_settings, null);

            ImageView confirmIv = view.findViewById(R.id.confirm_iv);
            confirmIv.setOnClickListener(new OnValidClickListener() {
                @Override
                protected void onValidClick(View view) {
                    // A conflict shows its own dialog and stops here, so nothing is stored and the
                    // screen stays open.
                    if (hasTimeConflict()) {
                        return;
                    }
                    // putCard comes before updateCardsToPref so that the written preferences
                    // include this card's new values.
                    RfCardsCustomTimeManager.getInstance(getContext()).putCard(mCustomTimeInfo);
                    RfCardsCustomTimeManager.getInstance(getContext()).updateCardsToPref();
                    // RESULT_CODE_CUSTOM_TIME tells the calling screen that the custom time was
                    // saved.
                    getActivity().setResult(SwipingCardSettingsFragment.RESULT_CODE_CUSTOM_TIME, null);
                    getActivity().finish();
                }
            });

            ImageView cancelIv = view.findViewById(R.id.cancel_iv);
            cancelIv.setOnClickListener(new OnValidClickListener() {
                @Override
                protected void onValidClick(View view) {
                    doBackPressed();
                }
            });

            actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));
        }
    }

    private void showTimePicker(@NonNull final String prefKey) {
        // The listener carries the preference key so that one callback type can serve both rows
        // and send the picked time to the right fields.
        OnIncludePrefKeyTimeSetListener timeSetListener = new OnIncludePrefKeyTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                setClock(getPrefKey(), hourOfDay, minute);
            }
        };
        timeSetListener.setPrefKey(prefKey);
        // The dialog opens at the currently stored time for the tapped row, and the final true
        // selects 24-hour mode.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),
                timeSetListener,
                TextUtils.equals(prefKey, PREF_KEY_SET_CLOCK_START_TIME) ? mCustomTimeInfo.getStartHour() : mCustomTimeInfo.getEndHour(),
                TextUtils.equals(prefKey, PREF_KEY_SET_CLOCK_START_TIME) ? mCustomTimeInfo.getStartMinute() : mCustomTimeInfo.getEndMinute(),
                true);
        timePickerDialog.setTitle(TextUtils.equals(prefKey, PREF_KEY_SET_CLOCK_START_TIME) ?
                R.string.swiping_setting_set_clock_time_start_title : R.string.swiping_setting_set_clock_time_end_title);
        timePickerDialog.show();
    }

    /**
     * Updates both the visible value and the model. A key that matches neither time row changes
     * nothing.
     */
    private void setClock(@NonNull String prefKey, int hourOfDay, int minute) {
        if (TextUtils.equals(prefKey, PREF_KEY_SET_CLOCK_START_TIME)){
            getStartPreference().setValue(formatTime(hourOfDay, minute));
            mCustomTimeInfo.setStartHour(hourOfDay);
            mCustomTimeInfo.setStartMinute(minute);
        } else if (TextUtils.equals(prefKey, PREF_KEY_SET_CLOCK_END_TIME)) {
            getEndPreference().setValue(formatTime(hourOfDay, minute));
            mCustomTimeInfo.setEndHour(hourOfDay);
            mCustomTimeInfo.setEndMinute(minute);
        }
    }

    private String formatTime(int hour, int minute) {
        // Zero-pads to two digits in 24-hour form, for example 7 and 5 give "07:05". Locale.US
        // keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    private boolean hasTimeConflict() {
        // The manager decides whether the edited window conflicts. When it does, the user gets an
        // info dialog, and returning true tells the confirm handler to abort the save.
        if (RfCardsCustomTimeManager.getInstance(getContext()).hasTimeConflict(mCustomTimeInfo)) {
            SimpleDialogFragment dialogFragment = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                    .setTitle(getString(R.string.swiping_setting_card_check_time_title))
                    .setMessage(getString(R.string.swiping_setting_card_check_time_conflict))
                    .create();
            dialogFragment.setPositiveButton(R.string.tips_confirm, null);
            DialogUtils.showDialogAllowingStateLoss(dialogFragment, getFragmentManager(), null);
            return true;
        }
        return false;
    }
}
