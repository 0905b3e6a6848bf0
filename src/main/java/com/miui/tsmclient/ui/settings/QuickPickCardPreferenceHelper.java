/*
 * Drives the quick pick-card section: a switch that shows or hides a radio group listing the
 * user's cards plus a trailing "none" entry. The stored quick-card AID selects the initial row.
 * Changing the selection goes through a confirmation dialog; accepting it stores the new AID,
 * hands the card to DaemonService and refreshes the per-card custom time summaries.
 * mLastCheckedRadioButton holds the last confirmed row, so a declined or cancelled dialog can
 * restore it. Turning the section off, or switching to intelligent picking, clears the saved card
 * and all custom time settings.
 */
package com.miui.tsmclient.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.View;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.RfCardCacheData;
import com.miui.dalmedor.entity.RfCardCustomTimeInfo;
import com.miui.dalmedor.entity.RfCardsCustomTimeManager;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.ui.widget.OnValidClickListener;
import com.miui.dalmedor.ui.widget.ServerIconRadioButtonPreference;
import com.miui.tsmclient.ui.widget.SimpleDialogFragment;
import com.miui.dalmedor.util.PrefUtils;

import java.util.List;
import java.util.Locale;

import miui.preference.RadioButtonPreference;
import miui.preference.RadioButtonPreferenceCategory;

public class QuickPickCardPreferenceHelper extends PickCardPreferenceHelper {
    private static final String PREF_KEY_QUICK_PICK_CARD_OPTIONAL_TITLE = "key_quick_pick_card_optional_title";
    private static final String PREF_KEY_QUICK_PICK_CARD_OPTIONAL = "key_quick_pick_card_optional";
    private static final String PREF_KEY_QUICK_PICK_CARD = "key_quick_pick_card";

    public static final String BUNDLE_KEY_CARD_AID = "bundle_key_card_aid";

    /**
     * Radio row last confirmed by the user or set at load. Clicks are compared against it to
     * decide whether confirmation is needed, and it is restored on cancel.
     */
    private RadioButtonPreference mLastCheckedRadioButton;
    private CheckBoxPreference mQuickPickCardPreference;
    private RadioButtonPreferenceCategory mQuickPickCardOptional;
    private Preference mQuickPickCardOptionalTitle;
    /**
     * This initializer runs after the superclass constructor has stored mPickCardUI, so
     * getContext() already resolves here. The value is used only to pick the initial row in
     * loadData.
     */
    private String mQuickPickCardAid = PrefUtils.getString(getContext(), "key_rf_intelligent_quick_card_aid", null);
    private boolean mHadShowCustomTimeGuide = false;
    private RfCardsCustomTimeManager mCustomTimeManager;

    QuickPickCardPreferenceHelper(IPickCardUI pickCardUI) {
        super(pickCardUI);
        mCustomTimeManager = RfCardsCustomTimeManager.getInstance(getContext().getApplicationContext());
    }

    @Override
    void initPreference() {
        mQuickPickCardOptionalTitle = mScreen.findPreference(PREF_KEY_QUICK_PICK_CARD_OPTIONAL_TITLE);
        mQuickPickCardOptional = (RadioButtonPreferenceCategory) mScreen.findPreference(PREF_KEY_QUICK_PICK_CARD_OPTIONAL);
        mQuickPickCardPreference = (CheckBoxPreference) mScreen.findPreference(PREF_KEY_QUICK_PICK_CARD);
        // The switch defaults to on when this preference has never been written.
        boolean isQuickPickCardOpened = PrefUtils.getBoolean(getContext(), "key_switch_quick_pick_card", true);
        if (isQuickPickCardOpened) {
            displayContent();
        } else {
            hideContent();
        }
        // This listener only forwards the new state to the UI as an open or close code; showing or
        // hiding the group happens in onPickMethodChange. Returning true lets the checkbox keep
        // the new value.
        mQuickPickCardPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked = (Boolean) newValue;
                if (isChecked) {
                    mPickCardUI.pickTypeChange(PICK_CARD_WAY_QUICK_OPEN);
                } else {
                    mPickCardUI.pickTypeChange(PICK_CARD_WAY_QUICK_CLOSE);
                }

                return true;
            }
        });
    }

    @Override
    void loadData(List<CardInfo> cardInfoList) {
        // Custom time records are initialized from the full list, including the cards skipped
        // below.
        mCustomTimeManager.initCustomTimeCards(cardInfoList);

        for (CardInfo cardInfo : cardInfoList) {
            // Cards marked keep-activated get no row in this group.
            if (cardInfo.isKeepActivated()) {
                continue;
            }
            ServerIconRadioButtonPreference card = new ServerIconRadioButtonPreference(getContext());
            // The key encodes the card with pick type 1, which onPreferenceClick checks to route
            // clicks to this helper.
            card.setKey(new RfCardCacheData(cardInfo, 1).buildCacheStr());
            card.setTitle(cardInfo.mCardName);
            card.setPersistent(false);

            if (cardInfo.isTransCard()) {
                // Transport cards prefer the HD gif background URL, fall back to the regular
                // background, and use a default drawable otherwise.
                String background = cardInfo.mCardUIInfo.mCardGifBgHdUrl;
                if (TextUtils.isEmpty(background)) {
                    background = cardInfo.mCardUIInfo.getBackground();
                }
                card.setIcon(background, R.drawable.ic_transport_default);
            } else if (cardInfo.isMiFareCard()) {
                MifareCardInfo mifareCardInfo = (MifareCardInfo) cardInfo;
                // Odd card-face numbers use face1 and all others use face2; for example, mCardFace
                // 3 gives face1 and 4 gives face2.
                card.setIcon(mifareCardInfo.getImageUrl(),
                        (mifareCardInfo.mCardFace % 2 == 1) ?
                                R.drawable.mifare_card_face1 : R.drawable.mifare_card_face2);
            }

            mQuickPickCardOptional.addPreference(card);

            if (cardInfo.isAid(mQuickPickCardAid)) {
                mQuickPickCardOptional.setCheckedPreference(card);
            }

            card.setOnEditClockClickListener(new OnValidClickListener() {
                @Override
                public void onValidClick(View v) {
                    // The view tag holds the row's cache key. Its AID is passed to the custom time
                    // screen under BUNDLE_KEY_CARD_AID, and the guide flag is cleared once the
                    // editor opens.
                    String tag = (String) v.getTag();
                    String aid = new RfCardCacheData(tag).getAid();
                    Bundle bundle = new Bundle();
                    bundle.putString(BUNDLE_KEY_CARD_AID, aid);
                    Intent intent = new Intent(getContext(), SwipingCardSettingsCustomTimeActivity.class);
                    intent.putExtras(bundle);
                    getFragment().startActivityForResult(intent, 3);
                    PrefUtils.putBoolean(getContext(), "key_custom_time_need_show_guide", false);
                }
            });
        }

        // The "none" entry always comes after the cards. Its literal key "none" is what click
        // handling and summary updates test for.
        ServerIconRadioButtonPreference card = new ServerIconRadioButtonPreference(getContext());
        card.setKey("none");
        card.setTitle(R.string.swiping_settings_quick_pick_card_none);
        card.setSummary(R.string.swiping_settings_quick_pick_card_none_summary);
        mQuickPickCardOptional.addPreference(card);

        // Falls back to "none" when no card matched the stored AID, so the group always ends up
        // with a checked row.
        if (mQuickPickCardOptional.getCheckedPreference() == null) {
            mQuickPickCardOptional.setCheckedPreference(card);
        }

        // Seeds the confirmed selection, so the first click on a different row triggers the
        // dialog.
        mLastCheckedRadioButton = (RadioButtonPreference) mQuickPickCardOptional.getCheckedPreference();

        // When the section is on, the initially checked card is pushed to DaemonService right
        // away.
        if (isEnable()) {
            saveRfCard();

        }
    }

    @Override
    void onPreferenceClick(Preference preference) {
        if (preference instanceof RadioButtonPreference) {
            RadioButtonPreference radioButtonPreference = (RadioButtonPreference) preference;
            RfCardCacheData rfCardCacheData = new RfCardCacheData(radioButtonPreference.getKey());
            // Only rows built by this helper (pick type 1) and the "none" row are handled; other
            // preferences on the shared screen are ignored.
            if (rfCardCacheData.getPickType() == 1
                    || radioButtonPreference.getKey().equals("none")) {
                handleQuickPickPreferenceClick(radioButtonPreference, rfCardCacheData);
            }

        }
    }

    @Override
    void onPickMethodChange(int type) {
        // Closing quick pick and opening intelligent pick both hide the group and wipe the saved
        // card and custom times. Closing intelligent pick leaves this section untouched.
        switch (type) {
            case PICK_CARD_WAY_QUICK_OPEN:
                displayContent();
                break;
            case PICK_CARD_WAY_QUICK_CLOSE:
                hideContent();
                removeRfAndTimeInfo();
                break;
            case PICK_CARD_WAY_INTELLIGENT_OPEN:
                hideContent();
                removeRfAndTimeInfo();
                break;
            case PICK_CARD_WAY_INTELLIGENT_CLOSE:
                break;
        }
    }

    @Override
    void onDisplayContent() {
        // Keeps the switch, its stored state and the group's visibility in step. It then re-saves
        // the checked card so the daemon matches what is shown.
        mQuickPickCardPreference.setChecked(true);
        PrefUtils.putBoolean(getContext(), "key_switch_quick_pick_card", true);
        mScreen.addPreference(mQuickPickCardOptional);
        mScreen.addPreference(mQuickPickCardOptionalTitle);
        saveRfCard();
    }

    @Override
    void onHideContent() {
        mQuickPickCardPreference.setChecked(false);
        PrefUtils.putBoolean(getContext(), "key_switch_quick_pick_card", false);
        mScreen.removePreference(mQuickPickCardOptionalTitle);
        mScreen.removePreference(mQuickPickCardOptional);
    }

    @Override
    void tryExit() {
        // Leaving right away is allowed when a real card is cached; with the "none" AID, the user
        // must first confirm in a dialog.
        String cardAid = PrefUtils.getRfCardCacheData(getContext(), false).getAid();
        if (!"none".equals(cardAid)) {
            mPickCardUI.exit();
        } else {
            SimpleDialogFragment fragment = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                    .setTitle(getContext().getString(R.string.swiping_settings_quit_title))
                    .setMessage(getContext().getString(R.string.swiping_settings_quit_content))
                    .create();
            fragment.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mPickCardUI.exit();
                }
            });
            fragment.setNegativeButton(android.R.string.cancel, null);
            DialogUtils.showDialogAllowingStateLoss(fragment, getFragment().getFragmentManager(), null);
        }
    }

    @Override
    RadioButtonPreferenceCategory getCheckedCardGroup() {
        return mQuickPickCardOptional;
    }


    private void handleQuickPickPreferenceClick(final RadioButtonPreference checkRadioButton, final RfCardCacheData rfCardCacheData) {
        SimpleDialogFragment fragment = null;
        // Clicking the already-confirmed row creates no dialog, so nothing happens.
        if (checkRadioButton != mLastCheckedRadioButton) {
            fragment = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                    .setTitle(getContext().getString(R.string.swiping_setting_card_replace_card_waring_title))
                    .setMessage(getContext().getString(R.string.swiping_setting_card_replace_card_waring_message))
                    .create();
            fragment.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On confirm, the new AID is persisted and the card is saved to DaemonService.
                    // The row then becomes the confirmed one, and summaries are recomputed with
                    // the new default card.
                    PrefUtils.putString(getContext(), "key_rf_intelligent_quick_card_aid", rfCardCacheData.getAid());
                    DaemonService.saveRfCard(getContext(), rfCardCacheData.getCardInfo(), false);

                    mLastCheckedRadioButton = checkRadioButton;

                    updateCustomTime();
                }
            });
            fragment.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining reverts the radio group to the last confirmed row, undoing the
                    // selection shown by the click.
                    mQuickPickCardOptional.setCheckedPreference(mLastCheckedRadioButton);
                }
            });
            fragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog with back or an outside touch reverts the selection
                    // the same way as declining.
                    mQuickPickCardOptional.setCheckedPreference(mLastCheckedRadioButton);
                }
            });
        }

        if (fragment != null) {
            DialogUtils.showDialogAllowingStateLoss(fragment, getActivity().getFragmentManager(), null);
        }
    }

    private void clearCustomTime() {
        mCustomTimeManager.clear();
    }

    /**
     * Recomputes the edit-clock icon and summary for every row in the group. Each updated custom
     * time record is written back, and all of them are persisted at the end.
     */
    void updateCustomTime() {
        String summary;
        RfCardCustomTimeInfo card;
        Preference preference;
        for (int i = 0; i < mQuickPickCardOptional.getPreferenceCount(); i++) {
            preference = mQuickPickCardOptional.getPreference(i);
            boolean showEditClock = false;
            ServerIconRadioButtonPreference radioButtonPreference = (ServerIconRadioButtonPreference) preference;
            // The edit clock is shown on every unchecked real card; the checked card is the
            // default, and the "none" row has no time.
            if (!radioButtonPreference.isChecked()
                    && !TextUtils.equals(radioButtonPreference.getKey(), "none")) {
                showEditClock = true;
            }
            radioButtonPreference.setShowEditClockImageView(showEditClock);
            // The custom time guide appears on the first eligible row only, once per helper
            // instance.
            if (showEditClock && !mHadShowCustomTimeGuide) {
                radioButtonPreference.showCustomTimeGuide();
                mHadShowCustomTimeGuide = true;
            }

            String aid = new RfCardCacheData(preference.getKey()).getAid();
            card = mCustomTimeManager.getCard(aid);
            if (card != null) {
                // Every record is first reset to not-default; only the checked row sets it back.
                card.setIsDefaultRfAid(false);
                if (TextUtils.equals(preference.getKey(), "none")) {
                    preference.setSummary(R.string.swiping_settings_quick_pick_card_none_summary);
                } else if (((RadioButtonPreference) preference).isChecked()) {
                    // The checked card is the default card, so its time window is switched off.
                    preference.setSummary(R.string.swiping_setting_card_summary_default_card);
                    card.setEnable(false);
                    card.setIsDefaultRfAid(true);
                } else if (!card.isEnable()) {
                    preference.setSummary(R.string.swiping_setting_card_summary_default);
                } else {
                    // Enabled windows show a fixed prefix plus zero-padded times; for example,
                    // start 8:05 and end 18:30 give 08:05-18:30. Locale.US keeps the digits ASCII.
                    summary = "已开启 " + String.format(Locale.US, "%02d:%02d-%02d:%02d",
                            card.getStartHour(), card.getStartMinute(),
                            card.getEndHour(), card.getEndMinute());
                    preference.setSummary(summary);
                }
                mCustomTimeManager.putCard(card);
            }
        }
        mCustomTimeManager.updateCardsToPref();
    }

    private void saveRfCard() {
        Preference checkedPreference = mQuickPickCardOptional.getCheckedPreference();
        // Nothing is saved when no row is checked, for example before loadData has added any rows.
        if (checkedPreference == null) return;
        RfCardCacheData rfCardCacheData = new RfCardCacheData(checkedPreference.getKey());
        DaemonService.saveRfCard(getContext(), rfCardCacheData.getCardInfo(), false);
    }

    private void removeRfAndTimeInfo() {
        // Clears the daemon's saved card and wipes all custom time records. It then refreshes the
        // rows so their icons and summaries reflect the cleared state.
        DaemonService.saveRfCard(getContext(), null, false);
        clearCustomTime();
        updateCustomTime();

    }
}
