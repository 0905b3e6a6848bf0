/*
 * Fills the landscape default-card radio group with one entry per card plus a trailing "none"
 * entry. Each selection is passed to DaemonService.updateCardInfo with the landscape flag true.
 * initPreference must run before loadData and onDetach, since they use the group it looks up. The
 * checkbox stores its state under key_landscape_swiping_card_switch and enables or disables the
 * group to match. The pick-method, display, hide and exit hooks are empty here, and
 * getCheckedCardGroup returns null.
 */
package com.miui.tsmclient.ui.settings;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.TextUtils;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.RfCardCacheData;
import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.ui.settings.IPickCardUI;
import com.miui.tsmclient.ui.widget.ServerIconRadioButtonPreference;
import com.miui.dalmedor.util.PrefUtils;

import java.util.List;

import miui.preference.RadioButtonPreference;
import miui.preference.RadioButtonPreferenceCategory;

public class LandscapePickCardPreferenceHelper extends PickCardPreferenceHelper{
    private static final String PREF_KEY_SET_LANDSCAPE_SWIPING_CARD_AVAILABLE = "key_set_landscape_swiping_card_available";
    private static final String PREF_KEY_LANDSCAPE_DEFAULT_CARDS_OPTIONAL = "key_landscape_default_cards_optional";

    private RadioButtonPreferenceCategory mKeyLandscapeCardsOptional;
    private CheckBoxPreference mLandscapeSwipingCardAvailable;

    /**
     * Read once at construction from the cached rf card data, using the landscape flag true.
     */
    private String mRfLandscapeDefaultCardAid = PrefUtils.getRfCardCacheData(getContext(), true).getAid();

    LandscapePickCardPreferenceHelper(IPickCardUI pickCardUI) {
        super(pickCardUI);
    }

    public void onDetach() {
        // The cast holds because loadData adds only ServerIconRadioButtonPreference entries to
        // this group.
        for (int i = 0; i < mKeyLandscapeCardsOptional.getPreferenceCount(); i ++) {
            ServerIconRadioButtonPreference preference = (ServerIconRadioButtonPreference) mKeyLandscapeCardsOptional.getPreference(i);
            preference.clearTarget();
        }
    }

    @Override
    void initPreference() {
        mKeyLandscapeCardsOptional = (RadioButtonPreferenceCategory) mScreen.findPreference(PREF_KEY_LANDSCAPE_DEFAULT_CARDS_OPTIONAL);
        mLandscapeSwipingCardAvailable = (CheckBoxPreference) mScreen.findPreference(PREF_KEY_SET_LANDSCAPE_SWIPING_CARD_AVAILABLE);
        mLandscapeSwipingCardAvailable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Activity activity = getActivity();
                PrefUtils.putBoolean(activity, "key_landscape_swiping_card_switch", (boolean) newValue);
                mKeyLandscapeCardsOptional.setEnabled((boolean)newValue);
                return true;
            }
        });
        // The saved switch state, false when unset, sets both the checkbox and whether the group
        // can be used.
        boolean isLandscapeEnabled = PrefUtils.getBoolean(getActivity(), "key_landscape_swiping_card_switch", false);
        mLandscapeSwipingCardAvailable.setChecked(isLandscapeEnabled);
        mKeyLandscapeCardsOptional.setEnabled(isLandscapeEnabled);
    }

    @Override
    void loadData(List<CardInfo> cardInfos) {
        for (CardInfo cardInfo : cardInfos) {
            ServerIconRadioButtonPreference busPreference = new ServerIconRadioButtonPreference(getContext());
            // Unlike the intelligent helper, the key is built without a pick type.
            busPreference.setKey(new RfCardCacheData(cardInfo).buildCacheStr());
            busPreference.setTitle(cardInfo.mCardName);
            busPreference.setPersistent(false);
            // Only transit and MIFARE cards get an icon. Any other card is listed with its title
            // alone.
            if (cardInfo.isTransCard()) {
                String url = cardInfo.mCardUIInfo.mCardGifBgHdUrl;
                if (TextUtils.isEmpty(url)) {
                    url = cardInfo.mCardUIInfo.getBackground();
                }
                busPreference.setIcon(url, R.drawable.ic_transport_default);
            } else if (cardInfo.isMiFareCard()) {
                MifareCardInfo mifareCardInfo = (MifareCardInfo) cardInfo;
                busPreference.setIcon(mifareCardInfo.getImageUrl(), mifareCardInfo.mCardFace % 2 == 1 ? R.drawable.mifare_card_face1 : R.drawable.mifare_card_face2);
            }
            mKeyLandscapeCardsOptional.addPreference(busPreference);
            // A card whose aid matches the stored landscape default is checked here.
            if (cardInfo.isAid(mRfLandscapeDefaultCardAid)) {
                mKeyLandscapeCardsOptional.setCheckedPreference(busPreference);
            }
        }
        //add none preference to cancel current choose
        ServerIconRadioButtonPreference busPreference = new ServerIconRadioButtonPreference(getContext());
        // The "none" entry is appended last and checked after the loop, so it ends up checked even
        // when a card matched above. updateCardInfo then receives the card info decoded from the
        // key "none".
        busPreference.setKey("none");
        busPreference.setTitle(R.string.none);
        mKeyLandscapeCardsOptional.addPreference(busPreference);
        mKeyLandscapeCardsOptional.setCheckedPreference(busPreference);
        RfCardCacheData rfCardCacheData = new RfCardCacheData(busPreference.getKey());
        DaemonService.updateCardInfo(getContext(), rfCardCacheData.getCardInfo(), true);
    }

    @Override
    void onPreferenceClick(Preference preference) {
        // Every radio click is forwarded, whatever its key, including "none".
        if (preference instanceof RadioButtonPreference) {
            RadioButtonPreference radioButtonPreference = (RadioButtonPreference) preference;
            RfCardCacheData rfCardCacheData = new RfCardCacheData(radioButtonPreference.getKey());
            handlePreferenceClick(radioButtonPreference, rfCardCacheData);
        }
    }

    @Override
    void onPickMethodChange(int pickMethod) {

    }

    @Override
    void onDisplayContent() {

    }

    @Override
    void onHideContent() {

    }


    @Override
    RadioButtonPreferenceCategory getCheckedCardGroup() {
        return null;
    }

    @Override
    void tryExit() {

    }

    void handlePreferenceClick(RadioButtonPreference radioButtonPreference, RfCardCacheData rfCardCacheData){
        // The card info decoded from the clicked key is pushed with the landscape flag true.
        DaemonService.updateCardInfo(getContext(), rfCardCacheData.getCardInfo(), true);
    }
}
