/*
 * Drives the quick-pick card setting: a checkbox switch, a radio list of the user's cards followed
 * by a None row, and summaries that show each card's custom time window. initPreferences looks up
 * the preferences and activates or deactivates them from the stored enabled flag. populateCards
 * then fills the list, checks the row that matches the stored card id and, while the setting is
 * active, pushes the checked card to DaemonService. Picking a different row opens a confirmation
 * dialog. Confirming stores the new id, updates DaemonService and refreshes the summaries, while
 * cancelling or dismissing puts the check back on selectedPreference. refreshCardSummaries also
 * writes changed custom time entries back through RfCardsCustomTimeManager, which
 * resetQuickPickCard clears.
 */
package com.miui.dalmedor.ui.settings;

import app.card.select.SelectCardPreferenceUtil;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.RfCardCacheData;
import com.miui.dalmedor.entity.RfCardCustomTimeInfo;
import com.miui.dalmedor.entity.RfCardsCustomTimeManager;
import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.ui.widget.ServerIconRadioButtonPreference;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.ViewUtils;

import java.util.List;
import java.util.Locale;

import miuix.preference.RadioButtonPreference;
import miuix.preference.RadioButtonPreferenceCategory;

public class QuickPickCardFragment extends BaseCardSettings {
    private CheckBoxPreference quickPickSwitch;
    private PreferenceCategory titleCategory;
    private RadioButtonPreferenceCategory cardListCategory;

    /**
     * Read once when the fragment is built and used only by populateCards to pick the row that
     * starts out checked; confirming a new card writes the preference but leaves this field
     * unchanged.
     */
    private String quickCardAid = PreferenceUtils.getString(getContext(), "key_rf_intelligent_quick_card_aid", null);
    private RfCardsCustomTimeManager customTimeManager = RfCardsCustomTimeManager.getInstance(getContext().getApplicationContext());
    /**
     * Limits loadGuideState to at most one row over this fragment's lifetime: the first row that
     * ends up in edit mode in any refresh.
     */
    private boolean defaultApplied = false;
    /**
     * The last accepted row, set either by populateCards or by confirming the dialog; cancel and
     * dismiss move the radio check back to it.
     */
    private RadioButtonPreference selectedPreference;

    QuickPickCardFragment(SettingsHost host) {
        super(host);
    }

    private void clearCustomTimes() {
        customTimeManager.clear();
    }

    private void showReplaceCardDialog(final RadioButtonPreference preference,
                                       final RfCardCacheData data) {
        AlertDialogFragment dialog = null;
        // Tapping the row that is already selected shows nothing, because dialog stays null and
        // the check below skips it.
        if (preference != selectedPreference) {
            dialog = new AlertDialogFragment.Builder(1)
                    .setTitle(getContext().getString(R.string.swiping_setting_card_replace_card_waring_title))
                    .setCancelable(false)
                    .setMessage(getContext().getString(R.string.swiping_setting_card_replace_card_waring_message))
                    .build();
            dialog.setPositiveButtonRes(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Persists the chosen id under the same key that quickCardAid was read from,
                    // then hands the card info to DaemonService.
                    PreferenceUtils.putString(getContext(), "key_rf_intelligent_quick_card_aid",
                            data.getAid());
                    DaemonService.updateCardInfo(getContext(), data.getCardInfo(), false);

                    // Records the accepted row so a later cancel rolls back to it, then recomputes
                    // the summaries now that the checked row has changed.
                    selectedPreference = preference;
                    refreshCardSummaries();
                }
            });
            dialog.setNegativeButtonRes(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Moves the check back to the last accepted row, which undoes the tap.
                    cardListCategory.setCheckedPreference(selectedPreference);
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cardListCategory.setCheckedPreference(selectedPreference);
                }
            });
        }

        if (dialog != null) {
            DialogUtils.showDialogAllowingStateLoss(dialog, getPreferenceHost().getFragmentManager(), "miuix");
        }
    }

    @Override
    RadioButtonPreferenceCategory getRadioCategory() {
        return cardListCategory;
    }

    @Override
    void onActivated() {
        quickPickSwitch.setChecked(true);
        // Stores the enabled flag under key_switch_quick_pick_card; onDeactivated clears it
        // through SelectCardPreferenceUtil instead.
        PreferenceUtils.putBoolean(getContext(), "key_switch_quick_pick_card", true);
        // Shows card list.
        titleCategory.addPreference(cardListCategory);
        // The list is nested in the title category before that category goes on the screen, and
        // onDeactivated removes them in the reverse order.
        screen.addPreference(titleCategory);
        // Applies the selected card.
        applySelectedCard();
    }

    /**
     * Clears the daemon's card, drops every stored custom time window and recomputes the row
     * summaries; it runs after deactivating for reason 2 or 3.
     */
    private void resetQuickPickCard() {
        DaemonService.updateCardInfo(getContext(), null, false);
        clearCustomTimes();
        refreshCardSummaries();
    }

    /**
     * Rebuilds cache data from the checked row's key, which populateCards set to a buildCacheStr
     * result or to "none", so the key alone is enough to recover the card info. Does nothing if no
     * row is checked.
     */
    private void applySelectedCard() {
        // Converts the selected card to cache data and applies it.
        Preference preference = cardListCategory.getCheckedPreference();
        if(preference != null) {
            RfCardCacheData data = new RfCardCacheData(preference.getKey());
            DaemonService.updateCardInfo(getContext(), data.getCardInfo(), false);
        }
    }

    @Override
    void onDeactivated(boolean isRemover) {
        quickPickSwitch.setChecked(false);
        SelectCardPreferenceUtil.setQuickPickCardEnabled(getContext(), false);

        // Hides card list.
        titleCategory.removePreference(cardListCategory);
        screen.removePreference(titleCategory);
    }

    /**
     * Must run after screen holds the inflated preferences. It looks up the three preferences by
     * key, then activates or deactivates them from the stored flag before attaching the switch
     * listener.
     */
    void initPreferences() {
        titleCategory =
                (PreferenceCategory) screen.findPreference("key_quick_pick_card_optional_title");
        cardListCategory =
                (RadioButtonPreferenceCategory) screen.findPreference("key_quick_pick_card_optional");
        quickPickSwitch = (CheckBoxPreference) screen.findPreference("key_quick_pick_card");

        if (SelectCardPreferenceUtil.isQuickPickCardEnabled(getContext())) {
            activate();
        } else {
            deactivate(true);
        }

        quickPickSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The listener only changes the host title; returning true lets the checkbox keep
                // its new value.
                boolean enabled = (Boolean) newValue;
                if(enabled) {
                    host.setTitleRes(1);
                } else {
                    host.setTitleRes(2);
                }
                return true;
            }
        });
    }

    /**
     * Appends card rows and a fresh None row on every call, so it expects cardListCategory to be
     * empty, as it is after clearCardList.
     */
    void populateCards(List<CardInfo> cards) {
        for (final CardInfo card : cards) {
            // Cards flagged as keep-activated are left out of the choice.
            if(card.isKeepActivated()) {
                continue;
            }

            ServerIconRadioButtonPreference preference = new ServerIconRadioButtonPreference(getContext());
            // Each row's key is the cache string of the card with pick type 1, which is the type
            // onCardSelected accepts before it shows the dialog.
            RfCardCacheData data = new RfCardCacheData(card, 1);
            preference.setKey(data.buildCacheStr());
            preference.setTitle(card.mCardName);

            // Not persisted by androidx; the confirm handler stores the choice separately as a
            // card id.
            preference.setPersistent(false);

            if (card.isTransCard()) {
                // Transit cards prefer mCardGifBgHdUrl and fall back to the plain background when
                // that URL is null or empty.
                String coverUrl = card.mCardUIInfo.mCardGifBgHdUrl;
                if (TextUtils.isEmpty(coverUrl)) {
                    coverUrl = card.mCardUIInfo.getBackground();
                }
                preference.loadIcon(coverUrl, R.drawable.ic_transport_default);
            } else if (card.isMiFareCard()) {
                MifareCardInfo mifare = (MifareCardInfo) card;
                // The fallback face depends on parity: mCardFace 3 gives mifare_card_face1 and 4
                // gives mifare_card_face2, and a negative odd value such as -3 leaves remainder -1
                // and also gets face2.
                preference.loadIcon(mifare.getImageUrl(),
                        mifare.mCardFace % 2 == 1 ? R.drawable.mifare_card_face1 :
                                R.drawable.mifare_card_face2);
            }

            cardListCategory.addPreference(preference);

            // If several cards match the stored id, the last one added stays checked.
            if (card.isCardId(quickCardAid)) {
                cardListCategory.setCheckedPreference(preference);
            }

            preference.setOnEditClockClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // The clicked view's tag must hold the row's cache string. Only the aid is
                    // passed on to the custom time screen, which is started with request code 3.
                    String cached_aid = (String) v.getTag();
                    Bundle args = new Bundle();
                    RfCardCacheData cacheData = new RfCardCacheData(cached_aid);
                    args.putString("bundle_key_card_aid", cacheData.getAid());
                    Intent intent = new Intent(getContext(), SwipingCardSettingsCustomTimeActivity.class);
                    intent.putExtras(args);

                    ViewUtils.startActivityForResult(getPreferenceHost(), intent, 3);
                    // Opening the editor once turns off the custom time guide flag.
                    PreferenceUtils.putBoolean(getContext(),
                            "key_custom_time_need_show_guide", false);
                }
            });
        }

        // Creates a "None" item.
        Preference noneOption = new ServerIconRadioButtonPreference(getContext());
        noneOption.setKey("none");
        noneOption.setTitle(R.string.swiping_settings_quick_pick_card_none);
        noneOption.setSummary(R.string.swiping_settings_quick_pick_card_none_summary);
        // None is added last, after every card row.
        cardListCategory.addPreference(noneOption);

        titleCategory.setVisible(true);

        // Selects the "None" option if nothing is selected.
        if (cardListCategory.getCheckedPreference() == null) {
            // With no stored id, or no card that matches it, None becomes the checked row.
            cardListCategory.setCheckedPreference(noneOption);
        }

        // Seeds the rollback target for the replace dialog from whichever row ended up checked.
        selectedPreference = (RadioButtonPreference) cardListCategory.getCheckedPreference();
        // Pushes the checked card only while the setting is active, so filling the list while it
        // is switched off leaves the daemon untouched.
        if(isActive()) {
            applySelectedCard();
        }
    }

    /**
     * Reason 1 activates; reasons 2 and 3 both deactivate and then reset the daemon card and the
     * custom times. Any other value is ignored.
     */
    void onSwitchStateChanged(int reason) {
        switch (reason) {
            case 1:
                activate();
                break;
            case 2:
            case 3:
                deactivate(false);
                resetQuickPickCard();
                break;
        }
    }

    /**
     * Only rows whose key parses to pick type 1, or the None row, open the replace dialog; other
     * preferences are ignored.
     */
    void onCardSelected(Preference preference) {
        if(preference instanceof RadioButtonPreference) {
            RadioButtonPreference _preference = (RadioButtonPreference) preference;
            RfCardCacheData data = new RfCardCacheData(_preference.getKey());
            if (data.getPickType() == 1 ||
                _preference.getKey().equals("none")) {
                showReplaceCardDialog(_preference, data);
            }
        }
    }

    /**
     * Removes every row, None included; populateCards rebuilds the list.
     */
    void clearCardList() {
        cardListCategory.removeAll();
    }

    /**
     * Goes straight to host.refresh when the stored quick card is anything other than none. When
     * none is stored it asks first, and cancel keeps the user on the screen.
     */
    void confirmExit() {
        RfCardCacheData cacheData = PreferenceUtils.getQuickCardCacheData(getContext(), false);
        if(!"none".equals(cacheData.getAid())) {
            host.refresh();
            return;
        }

        AlertDialogFragment fragment =
            new AlertDialogFragment.Builder(1)
            .setTitle(getContext().getString(R.string.swiping_settings_quit_title))
            .setCancelable(false)
            .setMessage(getContext().getString(R.string.swiping_settings_quit_content))
            .build();
        fragment.setPositiveButtonRes(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                host.refresh();
            }
        });
        fragment.setNegativeButtonRes(R.string.cancel, null);
        DialogUtils.showDialogAllowingStateLoss(fragment, getPreferenceHost().getFragmentManager(), "miuix");
    }

    void refreshCardSummaries() {
        // Walks every row and casts each to ServerIconRadioButtonPreference, which holds because
        // populateCards adds only that type.
        int count = cardListCategory.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            ServerIconRadioButtonPreference preference =
                (ServerIconRadioButtonPreference) cardListCategory.getPreference(i);
            // Only unchecked card rows are in edit mode; the checked row and the None row never
            // are.
            boolean editMode = !preference.isChecked() && !TextUtils.equals(preference.getKey(),
                "none");
            preference.setEditMode(editMode);
            if (editMode && !defaultApplied) {
                preference.loadGuideState();
                defaultApplied = true;
            }

            RfCardCacheData cacheData = new RfCardCacheData(preference.getKey());
            // Rows without a stored custom time entry keep their current summary and are not
            // written back.
            RfCardCustomTimeInfo cardCustomTimeInfo = customTimeManager.getCard(cacheData.getAid());

            if (cardCustomTimeInfo != null) {
                // Reset first, so that only the checked row ends up with isDefaultRfAid set to
                // true.
                cardCustomTimeInfo.setIsDefaultRfAid(false);
                if (TextUtils.equals(preference.getKey(), "none")) {
                    preference.setSummary(R.string.swiping_settings_quick_pick_card_none_summary);
                } else if (preference.isChecked()) {
                    preference.setSummary(R.string.swiping_setting_card_summary_default_card);
                    // The checked card serves as the default card, so its custom window is
                    // switched off.
                    cardCustomTimeInfo.setEnable(false);
                    cardCustomTimeInfo.setIsDefaultRfAid(true);
                } else if (!cardCustomTimeInfo.isEnable()) {
                    preference.setSummary(R.string.swiping_setting_card_summary_default);
                } else {
                    // For example, start 7:30 and end 9:05 give the fixed prefix followed by
                    // 07:30-09:05; Locale.US keeps the digits ASCII whatever the device locale is.
                    preference.setSummary(
                        "\u5df2\u5f00\u542f " + String.format(Locale.US, "%02d:%02d-%02d:%02d",
                            cardCustomTimeInfo.getStartHour(),
                            cardCustomTimeInfo.getStartMinute(),
                            cardCustomTimeInfo.getEndHour(),
                            cardCustomTimeInfo.getEndMinute()));
                }

                // Writes the possibly changed entry back into the manager.
                customTimeManager.putCard(cardCustomTimeInfo);
            }
        }

        // Persists all entries once, after the loop, rather than once per row.
        customTimeManager.updateCardsToPref();
    }
}
