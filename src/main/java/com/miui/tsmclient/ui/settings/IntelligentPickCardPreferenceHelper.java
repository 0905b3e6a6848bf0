/*
 * Builds and drives the intelligent card-picking part of the pick-card settings screen: a switch,
 * a radio group of transit cards and a list of door cards with their geo-fence counts.
 * isSupportIntelligentPickCard must run first, because loadData, onPreferenceClick and tryExit do
 * nothing while mIsSupportIntelligentCardSelection is false. loadData stores the cards and waits
 * for the geo-fence client. Its success callback fills both groups, then shows or hides them from
 * the saved switch state. The switch reports pick type 3 or 4 to the UI, and onPickMethodChange
 * maps those types to showing or hiding; onDisplayContent and onHideContent also switch
 * geo-fencing on or off.
 */
package com.miui.tsmclient.ui.settings;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.TextUtils;

import com.miui.tsmclient.R;
import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.CardListResponse;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.RfCardCacheData;
import com.miui.dalmedor.geofence.GeoFenceLoadListener;
import com.miui.dalmedor.geofence.GeoFencingClient;
import com.miui.tsmclient.net.request.CheckServiceAccessRequest;
import tsm.request.LocationRecommendCardRequest;
import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.ui.widget.OpacityPreference;
import com.miui.dalmedor.ui.widget.ServerIconRadioButtonPreference;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.PrefUtils;
import com.miui.dalmedor.util.LocationHelper;
import com.miui.dalmedor.util.UiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import miui.preference.RadioButtonPreference;
import miui.preference.RadioButtonPreferenceCategory;

class IntelligentPickCardPreferenceHelper extends PickCardPreferenceHelper {
    private static final String PREF_KEY_INTELLIGENT_PICK_CARD_OPTIONAL_DOOR = "key_intelligent_pick_card_optional_door";
    private static final String PREF_KEY_INTELLIGENT_PICK_CARD_OPTIONAL_BUS = "key_intelligent_pick_card_optional_bus";
    private static final String PREF_KEY_INTELLIGENT_PICK_CARD_OPTIONAL_DOOR_TITLE = "key_intelligent_pick_card_optional_door_title";
    private static final String PREF_KEY_INTELLIGENT_PICK_CARD_OPTIONAL_BUS_TITLE = "key_intelligent_pick_card_optional_bus_title";
    private static final String PREF_KEY_INTELLIGENT_PICK_CARD = "key_intelligent_pick_card";
    private static final String PREF_KEY_INTELLIGENT_CARD_AVAILABLE = "key_set_intelligent_card_available";
    /**
     * Set only by isSupportIntelligentPickCard. It stays false until that runs, which gates
     * loading, clicks and exit.
     */
    private boolean mIsSupportIntelligentCardSelection;
    private List<CardInfo> mCardInfos;
    private CheckBoxPreference mIntelligentPickCardPreference;
    private Preference mIntelligentPickCardOptionalBusTitle;
    private RadioButtonPreferenceCategory mIntelligentPickCardOptionalBus;
    private Preference mIntelligentPickCardOptionalDoorTitle;
    private PreferenceCategory mIntelligentPickCardOptionalDoor;
    /**
     * Both counters are rebuilt from zero by addDoorCardPreferences and updateDoorCardLocation,
     * and are read through the getters at the end.
     */
    private int mHasFenceCardCount = 0;
    private int mLocationNumber = 0;
    /**
     * Each callback is dropped when the fragment is no longer valid, so a late geo-fence result
     * cannot touch a detached screen.
     */
    private GeoFenceLoadListener mGeoFenceLoadListener = new GeoFenceLoadListener() {
        @Override
        public void onLoadSuccess() {
            if (!UiUtils.isFragmentValid(getFragment())) {
                return;
            }
            onGeoFenceLoadSuccess();
        }

        @Override
        public void onLoadFailed() {
            if (!UiUtils.isFragmentValid(getFragment())) {
                return;
            }
            onGeoFenceLoadFailed();
        }
    };
    /**
     * Set to true while the groups are filled. onDisplayContent uses these flags to add only the
     * groups that have cards.
     */
    private boolean mIsHaveBusCard;
    private boolean mIsHaveDoorCard;
    private boolean mIsHaveNoKeepActivatedDoorCard;
    /**
     * Read once when the helper is built. Later writes to this preference key by
     * setCheckedBusPreference and handleIntelligentPickPreferenceClick do not change this field,
     * so addBusPreferences compares against the value read at construction.
     */
    private String mIntelligentPickBusCardAid = PrefUtils.getString(getContext(), "key_rf_intelligent_transit_card_aid", null);

    IntelligentPickCardPreferenceHelper(IPickCardUI pickCardUI) {
        super(pickCardUI);
    }

    @Override
    void initPreference() {
        mIntelligentPickCardPreference = (CheckBoxPreference) mScreen.findPreference(PREF_KEY_INTELLIGENT_PICK_CARD);
        mIntelligentPickCardOptionalBusTitle = mScreen.findPreference(PREF_KEY_INTELLIGENT_PICK_CARD_OPTIONAL_BUS_TITLE);
        mIntelligentPickCardOptionalBus = (RadioButtonPreferenceCategory) mScreen.findPreference(PREF_KEY_INTELLIGENT_PICK_CARD_OPTIONAL_BUS);
        mIntelligentPickCardOptionalDoorTitle = mScreen.findPreference(PREF_KEY_INTELLIGENT_PICK_CARD_OPTIONAL_DOOR_TITLE);
        mIntelligentPickCardOptionalDoor = (PreferenceCategory) mScreen.findPreference(PREF_KEY_INTELLIGENT_PICK_CARD_OPTIONAL_DOOR);
        // All four optional groups start detached, so they stay hidden until onDisplayContent adds
        // back the ones that have cards.
        mScreen.removePreference(mIntelligentPickCardOptionalBusTitle);
        mScreen.removePreference(mIntelligentPickCardOptionalBus);
        mScreen.removePreference(mIntelligentPickCardOptionalDoorTitle);
        mScreen.removePreference(mIntelligentPickCardOptionalDoor);
        mIntelligentPickCardPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the new checked state: checked sends pick type 3, unchecked sends 4.
                // Returning true lets the checkbox keep the change.
                if ((boolean) newValue) {
                    mPickCardUI.pickTypeChange(3);
                } else {
                    mPickCardUI.pickTypeChange(4);
                }
                return true;
            }
        });
    }

    @Override
    void loadData(List<CardInfo> cardInfos) {
        mCardInfos = cardInfos;
        // Without support the cards are still stored, but geo-fence loading is skipped, so both
        // groups stay empty.
        if (!mIsSupportIntelligentCardSelection) {
            return;
        }
        loadWhenGeoFenceReady();
    }

    @Override
    void onPreferenceClick(Preference preference) {
        if (!mIsSupportIntelligentCardSelection) {
            return;
        }
        if (preference instanceof RadioButtonPreference) {
            RadioButtonPreference radioButtonPreference = (RadioButtonPreference) preference;
            // The key is the cache string built in addBusPreferences or addDoorCardPreferences.
            // Only keys that decode to pick type 2 are saved as the intelligent transit card.
            RfCardCacheData rfCardCacheData = new RfCardCacheData(radioButtonPreference.getKey());
            if (rfCardCacheData.getPickType() == 2) {
                handleIntelligentPickPreferenceClick(rfCardCacheData);
            }
        }
    }

    @Override
    void onPickMethodChange(int pickMethod) {
        // Type 3 shows the section. Type 4 hides it and also clears the saved rf card by saving
        // null. Type 1 hides it but keeps the saved card. Other types are ignored.
        switch (pickMethod) {
            case 3:
                displayContent();
                break;
            case 4:
                hideContent();
                DaemonService.saveRfCard(getContext(), null, false);
                break;
            case 1:
                hideContent();
                break;
            default:
                break;
        }
    }

    @Override
    void onDisplayContent() {
        mIntelligentPickCardPreference.setChecked(true);
        // Persisting the switch here and in onHideContent keeps key_switch_intelligent_pick_card
        // in step with what is shown, which onGeoFenceLoadSuccess reads back.
        PrefUtils.putBoolean(getContext(), "key_switch_intelligent_pick_card", true);
        if (mIsHaveBusCard) {
            mScreen.addPreference(mIntelligentPickCardOptionalBusTitle);
            mScreen.addPreference(mIntelligentPickCardOptionalBus);
        }

        if (mIsHaveDoorCard) {
            mScreen.addPreference(mIntelligentPickCardOptionalDoorTitle);
            mScreen.addPreference(mIntelligentPickCardOptionalDoor);
        }
        setIntelligentCardSelectionEnable(true);
    }

    @Override
    void onHideContent() {
        mIntelligentPickCardPreference.setChecked(false);
        PrefUtils.putBoolean(getContext(), "key_switch_intelligent_pick_card", false);
        mScreen.removePreference(mIntelligentPickCardOptionalBusTitle);
        mScreen.removePreference(mIntelligentPickCardOptionalBus);
        mScreen.removePreference(mIntelligentPickCardOptionalDoorTitle);
        mScreen.removePreference(mIntelligentPickCardOptionalDoor);
        setIntelligentCardSelectionEnable(false);
    }

    @Override
    void tryExit() {
        if (!mIsSupportIntelligentCardSelection) {
            return;
        }
        // Exit is blocked with a toast when at least one door card is not kept activated and the
        // geo-fence client reports no fences at all.
        if (mIsHaveNoKeepActivatedDoorCard && GeoFencingClient.getInstance().hasNoFences()) {
            UiUtils.showToast(getContext(), R.string.swiping_intelligent_selection_exit_tips);
        } else {
            mPickCardUI.exit();
        }
    }

    @Override
    RadioButtonPreferenceCategory getCheckedCardGroup() {
        return mIntelligentPickCardOptionalBus;
    }

    public void updateIntelligentTransitCard() {
        // Does nothing unless the helper is enabled and addBusPreferences found at least one
        // transit card.
        if (!isEnable() || !mIsHaveBusCard) {
            return;
        }

        CardInfo lastTransCard = CardInfoManager.getInstance(getContext()).getCardInfo(PrefUtils.getString(getContext(), "key_rf_intelligent_transit_card_aid", null));
        if (lastTransCard == null) {
            return;
        }

        // Keep the current card unless none is set or it is another transit card
        CardInfo currentCard = CardInfoManager.getInstance(getContext()).getCardInfo(PrefUtils.getRfCardCacheData(getContext(), false).getAid());
        // Worked cases: the current card is a door card, so it is kept; the current card is a
        // transit card with the same aid, so it is kept; the current card is another transit card
        // or there is no current card, so lastTransCard is saved.
        if (currentCard != null && (!currentCard.isTransCard() || currentCard.isAid(lastTransCard.mAid))) {
            return;
        }

        DaemonService.saveRfCard(getContext(), lastTransCard, false);
    }

    private void onGeoFenceLoadSuccess() {
        // Order matters: the groups are filled before displayContent or hideContent runs, so
        // displaying can attach groups that already hold their cards.
        mIntelligentPickCardPreference.setEnabled(true);
        mPickCardUI.hideLoadDialog();
        addBusPreferences();
        addDoorCardPreferences();
        if (PrefUtils.getBoolean(getContext(), "key_switch_intelligent_pick_card", false)) {
            displayContent();
        } else {
            hideContent();
        }
    }

    private void onGeoFenceLoadFailed() {
        // The switch stays disabled, as loadWhenGeoFenceReady left it, and no groups are filled.
        mPickCardUI.hideLoadDialog();
        UiUtils.showToast(getContext(), R.string.geo_fence_service_load_failed);
    }

    private void addBusPreferences() {
        // Used as a flag: 0 until a card matches the stored aid, then 1.
        int hasCheckedBusCard = 0;
        List<CardInfo> transitCardList = new ArrayList<>();
        for (CardInfo cardInfo : mCardInfos) {
            if (cardInfo.isTransCard()) {
                mIsHaveBusCard = true;
                transitCardList.add(cardInfo);
                ServerIconRadioButtonPreference busPreference = new ServerIconRadioButtonPreference(getContext());
                // The key carries the card and pick type 2, so setCheckedBusPreference can rebuild
                // it to find this entry and onPreferenceClick can decode it.
                busPreference.setKey(new RfCardCacheData(cardInfo, 2).buildCacheStr());
                busPreference.setTitle(cardInfo.mCardName);
                busPreference.setPersistent(false);
                // The HD GIF background is preferred, then getBackground, then the default
                // transport drawable.
                String url = cardInfo.mCardUIInfo.mCardGifBgHdUrl;
                if (TextUtils.isEmpty(url)) {
                    url = cardInfo.mCardUIInfo.getBackground();
                }
                busPreference.setIcon(url, R.drawable.ic_transport_default);
                mIntelligentPickCardOptionalBus.addPreference(busPreference);
                if (cardInfo.isAid(mIntelligentPickBusCardAid)) {
                    hasCheckedBusCard = 1;
                    mIntelligentPickCardOptionalBus.setCheckedPreference(busPreference);
                }
            }
        }

        // Only when no transit card matched the stored aid does the helper pick one itself.
        if (hasCheckedBusCard == 0 && !transitCardList.isEmpty()) {
            initRfBusCardAid(transitCardList);
        }
    }

    private void initRfBusCardAid(final List<CardInfo> transitCardList) {
        // The first transit card is checked and stored at once, so a choice exists before or
        // without the network reply. A location-based recommendation then may replace it.
        setCheckedBusPreference(transitCardList.get(0));
        Location currentLocation = LocationHelper.getInstance(getContext()).getLastLocation();
        HttpClient.getInstance(getContext()).enqueue(new LocationRecommendCardRequest(currentLocation, new ResponseListener<CardListResponse>() {
            @Override
            public void onSuccess(CardListResponse result) {
                // For each recommended card in turn, the first owned transit card with the same
                // non-empty aid is checked. The break leaves only the inner loop, so a later match
                // overrides an earlier one: with recommendations [A, B] and both owned, B ends up
                // checked.
                for (CardListResponse.Card card : result.getList()) {
                    for (CardInfo cardInfo : transitCardList) {
                        if (!TextUtils.isEmpty(cardInfo.mAid) && cardInfo.mAid.equals(card.getAid())) {
                            setCheckedBusPreference(cardInfo);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFailed(int code, String msg, CardListResponse response) {

            }
        }));
    }

    private void addDoorCardPreferences() {
        // Reset so that repeated loads do not add to the old totals.
        mHasFenceCardCount = 0;
        mLocationNumber = 0;
        for (final CardInfo cardInfo : mCardInfos) {
            if (!cardInfo.isMiFareCard()) {
                continue;
            }
            mIsHaveDoorCard = true;
            OpacityPreference doorPreference = new OpacityPreference(getContext());
            doorPreference.setKey(new RfCardCacheData(cardInfo, 2).buildCacheStr());
            doorPreference.setTitle(cardInfo.mCardName);
            doorPreference.setPersistent(false);
            MifareCardInfo mifareCardInfo = (MifareCardInfo) cardInfo;
            // An odd mCardFace picks face1 and an even one picks face2. For example, 3 gives face1
            // and 4 gives face2; a negative odd value gives remainder -1 in Java, so it falls to
            // face2.
            doorPreference.setIcon(mifareCardInfo.getImageUrl(), mifareCardInfo.mCardFace % 2 == 1 ? R.drawable.mifare_card_face1 : R.drawable.mifare_card_face2);
            // Only door cards that are not kept activated get a fence summary, a count and a click
            // handler. Kept-activated cards show "not needed" and no arrow.
            if (!cardInfo.isKeepActivated()) {
                mIsHaveNoKeepActivatedDoorCard = true;
                int locationCount = GeoFencingClient.getInstance().getFencesByAid(cardInfo.mAid).size();
                // Example: two such cards with 2 and 0 fences give mHasFenceCardCount 1 and
                // mLocationNumber 2. The second card shows the empty-fence summary.
                if (locationCount > 0) {
                    mLocationNumber += locationCount;
                    mHasFenceCardCount++;
                    doorPreference.setSummary(getContext().getString(R.string.swiping_intelligent_selection_fence_number, locationCount));
                } else {
                    doorPreference.setSummary(R.string.swiping_settings_intelligent_pick_card_fence_empty);
                }
                doorPreference.setWidgetLayoutResource(R.layout.preference_pick_card_right_icon);

                doorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Fences are looked up again at click time, not taken from build time.
                        // With none, the map pick-point screen opens with request code 2;
                        // otherwise the location list opens with request code 1.
                        if (GeoFencingClient.getInstance().getFencesByAid(cardInfo.mAid).isEmpty()) {
                            Intent intent = new Intent(getContext(), SwipingCardLocationMapPickPointActivity.class);
                            intent.putExtra("card_info", cardInfo);
                            Bundle bundle = new Bundle();
                            bundle.putString("extra_source_channel", mPickCardUI.getIntentFrom());
                            intent.putExtras(bundle);
                            getFragment().startActivityForResult(intent, 2);
                        } else {
                            startLocationList(cardInfo);
                        }

                        return true;
                    }
                });
            } else {
                doorPreference.setSummary(R.string.swiping_settings_intelligent_pick_card_fence_not_need);
                doorPreference.setShowRightArrow(false);
            }

            mIntelligentPickCardOptionalDoor.addPreference(doorPreference);
        }
    }

    private void setCheckedBusPreference(CardInfo transitCard) {
        // The aid is persisted first. The entry is then found by rebuilding the same pick-type-2
        // key that addBusPreferences used.
        PrefUtils.putString(getContext(), "key_rf_intelligent_transit_card_aid", transitCard.mAid);

        Preference busPreferenceTemp = mIntelligentPickCardOptionalBus.findPreference(new RfCardCacheData(transitCard, 2).buildCacheStr());
        mIntelligentPickCardOptionalBus.setCheckedPreference(busPreferenceTemp);
    }

    private void handleIntelligentPickPreferenceClick(RfCardCacheData rfCardCacheData) {
        // Only the stored transit aid changes here; the saved rf card is left as it is.
        PrefUtils.putString(getContext(), "key_rf_intelligent_transit_card_aid", rfCardCacheData.getAid());
    }

    private void startLocationList(CardInfo cardInfo) {
        Intent intent = new Intent(getContext(), SwipingCardLocationListActivity.class);
        intent.putExtra("card_info", cardInfo);
        Bundle bundle = new Bundle();
        bundle.putString("extra_source_channel", mPickCardUI.getIntentFrom());
        intent.putExtras(bundle);
        getFragment().startActivityForResult(intent, 1);
    }

    private void setIntelligentCardSelectionEnable(boolean isEnable) {
        // Geo-fencing follows the section's visibility: on when it is shown, off when it is
        // hidden.
        GeoFencingClient.getInstance().setFenceEnabled(isEnable);
    }

    /**
     * Recomputes the counters and the summaries from the door preferences already in the group.
     * Each key is decoded back to an aid. Cards that are missing or kept activated are skipped,
     * and their summaries stay unchanged.
     */
    void updateDoorCardLocation() {
        mHasFenceCardCount = 0;
        mLocationNumber = 0;
        int doorPreferenceCount = mIntelligentPickCardOptionalDoor.getPreferenceCount();
        for (int i = 0; i < doorPreferenceCount; i++) {
            RfCardCacheData cardCacheData;
            Preference preference = mIntelligentPickCardOptionalDoor.getPreference(i);
            cardCacheData = new RfCardCacheData(preference.getKey());
            CardInfo cardInfo = CardInfoManager.getInstance(getContext()).getCardInfo(cardCacheData.getAid());
            if (cardInfo == null || cardInfo.isKeepActivated()) {
                continue;
            }
            int locationCount = GeoFencingClient.getInstance().getFencesByAid(cardInfo.mAid).size();
            if (locationCount > 0) {
                mLocationNumber += locationCount;
                mHasFenceCardCount++;
                preference.setSummary(getContext().getString(R.string.swiping_intelligent_selection_fence_number, locationCount));
            } else {
                preference.setSummary(R.string.swiping_settings_intelligent_pick_card_fence_empty);
            }
        }
    }

    boolean isSupportIntelligentPickCard() {
        // The server is asked only when there is at least one MIFARE card and geo-fencing is
        // available. Otherwise no request is made and the field keeps its earlier value, false at
        // first.
        boolean isExistMiFareCard = CardInfoManager.getInstance(getContext()).getMifareCardsCount() > 0;
        boolean isDeviceFenceSetup = GeoFencingClient.getInstance().isAvailable();
        if (isExistMiFareCard && isDeviceFenceSetup) {
            try {
                CheckServiceAccessRequest request = new CheckServiceAccessRequest("INTELLIGENT_CHOOSE_CARD", null);
                CommonResponseInfo response = (CommonResponseInfo) HttpClient.getInstance(getContext()).execute(request).getResult();
                // A successful answer is cached in preferences, so a later IOException can fall
                // back to it. The fallback defaults to false if nothing was ever cached.
                mIsSupportIntelligentCardSelection = response.isSuccess();
                PrefUtils.putBoolean(getContext(), PREF_KEY_INTELLIGENT_CARD_AVAILABLE, mIsSupportIntelligentCardSelection);
                LogUtils.d("IntelligentSwitch isOpen:" + mIsSupportIntelligentCardSelection);
            } catch (IOException e) {
                mIsSupportIntelligentCardSelection = PrefUtils.getBoolean(getContext(), PREF_KEY_INTELLIGENT_CARD_AVAILABLE, false);
                LogUtils.e("CheckServiceAvailableRequest failed, cached isOpen:" + mIsSupportIntelligentCardSelection, e);
            }


        }
        return mIsSupportIntelligentCardSelection;
    }


    void setIntelligentPickCardHidden() {
        // Removes the switch itself, then hides the optional groups as well.
        mScreen.removePreference(mIntelligentPickCardPreference);
        hideContent();
    }

    boolean isSupportIntelligentCardSelection() {
        return mIsSupportIntelligentCardSelection;
    }

    private void loadWhenGeoFenceReady() {
        // The loading dialog and the disabled switch remain until the listener reports success or
        // failure.
        mPickCardUI.showLoadDialog(R.string.geo_fence_service_not_ready);
        mIntelligentPickCardPreference.setEnabled(false);
        GeoFencingClient.getInstance().setGeoFenceLoadListener(mGeoFenceLoadListener);
    }

    /**
     * Reflects the last run of addDoorCardPreferences or updateDoorCardLocation.
     */
    int getHasFenceCardCount() {
        return mHasFenceCardCount;
    }

    int getLocationNumber() {
        return mLocationNumber;
    }

}
