/*
 * Builds the smart card-pick settings section: a switch, plus either a radio list of transit cards
 * and a list of door (Mifare) cards with their geofence counts, or one combined list when reader
 * strategy or Wi-Fi perception is available. init looks up and detaches the categories,
 * updateEnabledState derives featureEnabled from cloud config, and onCardListChanged then either
 * finishes the host, loads geofences (whose success callback calls setupPreferences), or calls
 * setupPreferences directly. setupPreferences fills the lists and activates or deactivates from
 * the stored smart-pick flag, which attaches or detaches them. The chosen transit card's AID is
 * kept under one shared preference key, and fence counters filled while building are read by
 * checkFenceDialog.
 */
package com.miui.dalmedor.ui.settings;

import app.card.select.SelectCardConfigManager;
import app.card.select.SelectCardPreferenceUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.CardListResponse;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.RfCardCacheData;
import com.miui.dalmedor.geofence.Fence;
import com.miui.dalmedor.geofence.FenceCallback;
import com.miui.dalmedor.geofence.GeoFencingClient;
import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.ui.widget.ExtendTextPreference;
import com.miui.dalmedor.ui.widget.ServerIconRadioButtonPreference;
import com.miui.dalmedor.util.LocationHelper;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.ViewUtils;

import network.RequestManager;
import network.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.AlertDialog;
import miuix.preference.RadioButtonPreference;
import miuix.preference.RadioButtonPreferenceCategory;

import tsm.request.LocationRecommendCardRequest;

public class IntelligentPickCardSettings extends BaseCardSettings {
    /**
     * Set only by updateEnabledState and false until then, so onCardListChanged finishes the host
     * and onRadioSelected, checkFenceDialog and onActivated stop early.
     */
    private boolean featureEnabled;
    /**
     * A non-keep-activated Mifare card with fences adds one to fenceCardCount and its fence count
     * to fenceTotal. A card without fences adds one to noFenceCardCount. All three are filled
     * while Mifare preferences are built and again by updateCategoryFenceInfo.
     */
    private int fenceCardCount = 0;
    private int noFenceCardCount = 0;
    private int fenceTotal = 0;
    /**
     * Read only in the constructor. Later saves write the shared preference but not this field,
     * which addTransCardPreferences uses to re-check the saved card.
     */
    private String savedTransitAid;
    /**
     * Looked up in init. While the transit list is shown, busCategory sits inside
     * optionalBusTitle.
     */
    private RadioButtonPreferenceCategory busCategory;
    private PreferenceCategory optionalBusTitle;
    private PreferenceCategory optionalDoorTitle;
    private PreferenceCategory smartSelectTitle;
    private CheckBoxPreference pickCardSwitch;
    /**
     * Kept so that a dialog already showing is not stacked, and so checkFenceDialog can dismiss
     * it.
     */
    private AlertDialog fenceDialog;
    private List<CardInfo> cardList;
    private boolean hasTransCard;
    private boolean hasMifareCard;
    /**
     * Success rebuilds the preferences, and failure finishes the host with a toast. Both do
     * nothing once the host activity is no longer alive, so a late result never touches a closed
     * screen.
     */
    private FenceCallback geofenceListener;

    IntelligentPickCardSettings(SettingsHost host) {
        super(host);
        geofenceListener = new FenceCallback() {
            @Override
            public void onSuccess() {
                if (!ViewUtils.isActivityAlive(getPreferenceHost())) {
                    return;
                }
                reloadPreferences(IntelligentPickCardSettings.this);
            }

            @Override
            public void onFailure() {
                if (!ViewUtils.isActivityAlive(getPreferenceHost())) {
                    return;
                }
                onGeofenceFailed(IntelligentPickCardSettings.this);

            }
        };
        savedTransitAid = PreferenceUtils.getString(getContext(), "key_rf_intelligent_transit_card_aid", null);
    }

    /**
     * Order matters: the lists are filled before activate or deactivate, because those attach or
     * detach them from the screen.
     */
    private void setupPreferences() {
        // Re-enables the switch that startGeofenceListening disabled while fences were loading.
        setPickEnabled(true);
        // With reader strategy or Wi-Fi perception, every card goes into one combined list.
        // Otherwise transit cards go to the radio group and Mifare cards to the door list.
        if (SelectCardConfigManager.getInstance().isReaderStrategyAvailable() || SelectCardConfigManager.getInstance().isWifiPerceptionAvailable()) {
            addAllCardPreferences();
        } else {
            addTransCardPreferences();
            addMifareCardPreferences();
        }

        boolean shouldActive = SelectCardPreferenceUtil.isSmartPickCardEnabled(getContext());

        if (shouldActive) {
            activate();
        } else {
            // forceDisable true leaves the stored smart-pick flag untouched, since it was just
            // read as off.
            deactivate(true);
        }

        host.finishHost();

        setPickSummary(getContext().getResources().getString(R.string.swiping_settings_intelligent_pick_card_summary));

        if (!isActive()) {
            setPickEnabled(true);
        }
    }

    /**
     * Requires a non-empty list. The first card is saved at once as a default, then the server is
     * asked for cards recommended at the last known location. Each returned card whose AID matches
     * one in the list is saved in turn, so the last match in response order wins. A failed request
     * keeps the default.
     */
    private void bindFirstCard(List<CardInfo> cardList) {
        saveSelectedCard(cardList.get(0));

        Location lastLocation = LocationHelper.getInstance(getContext()).getLastLocation();
        // Replace the first card with the one recommended for the current location, if any
        RequestManager.getInstance(getContext()).enqueue(
                new LocationRecommendCardRequest(lastLocation, new ResultCallback<CardListResponse>() {

                    @Override
                    public void onFailed(int errorCode, String errorMessage, CardListResponse rawData) {

                    }

                    @Override
                    public void onSuccess(CardListResponse result) {
                        for (CardListResponse.Card card : result.getList()) {
                            for (CardInfo cardInfo : cardList) {
                                if (!TextUtils.isEmpty(cardInfo.mAid)
                                        && cardInfo.mAid.equals(card.getAid())) {
                                    saveCard(IntelligentPickCardSettings.this, cardInfo);
                                    break;
                                }
                            }
                        }
                    }
                }));
    }

    /**
     * Negative button of the empty-fence dialog; it closes the whole activity.
     */
    private void onExitClick(DialogInterface dialog, int which) {
        getActivity().finish();
    }

    /**
     * The switch stays disabled until geofenceListener reports back. The callback is set before
     * init so that the load result reaches this listener.
     */
    private void startGeofenceListening() {
        setPickEnabled(false);
        GeoFencingClient.getInstance().setCallback(geofenceListener);
        GeoFencingClient.getInstance().init();
    }

    private void onGeofenceLoadFailed() {
        host.finishHost();
        ViewUtils.showToastFromResource(getContext(), R.string.geo_fence_service_load_failed);
    }

    /**
     * The lookup key is built with pick type 2, the same way createServerIconPreference builds
     * radio keys, so the saved card's radio button is the one checked.
     */
    private void saveSelectedCard(CardInfo cardInfo) {
        PreferenceUtils.putString(getContext(), "key_rf_intelligent_transit_card_aid", cardInfo.mAid);

        Preference newRadioPreference = busCategory.findPreference(new RfCardCacheData(cardInfo, 2).buildCacheStr());
        busCategory.setCheckedPreference(newRadioPreference);
    }

    /**
     * Only one dialog at a time. The message uses noFenceCardCount as both the plural quantity and
     * the format argument; for example, 2 cards without fences picks the plural form for 2, filled
     * with "2". The positive button has no listener, so it only closes the dialog.
     */
    private void showEmptyFenceDialog() {

        if (fenceDialog != null && fenceDialog.isShowing()) {
            return;
        }

        Context context = getContext();

        fenceDialog = new AlertDialog.Builder(getContext())
                .setTitle(context.getString(R.string.swiping_settings_intelligent_pick_card_fence_empty))
                .setMessage(context.getResources().getQuantityString(
                        R.plurals.swiping_settings_intelligent_pick_card_fence_dialog_msg,
                        getNoFenceCardCount(), getNoFenceCardCount()))
                .setPositiveButton(context.getString(R.string.alert_dialog_positive_text_continue_setting), null)
                .setNegativeButton(context.getString(R.string.exit), this::onExitClick)
                .show();

    }

    /**
     * Opened with request code 1 and passes the host's source channel along.
     */
    private void openCardLocationList(CardInfo cardInfo) {
        Intent intent = new Intent(getContext(), SwipingCardLocationListActivity.class);
        intent.putExtra("card_info", cardInfo);
        Bundle bundle = new Bundle();
        bundle.putString("extra_source_channel", host.getSourceChannel());
        intent.putExtras(bundle);
        ViewUtils.startFragmentActivityForResult(getPreferenceHost(), intent, 1);
    }

    /**
     * Recounts from the preferences already in the category and refreshes their summaries. Every
     * child must be an ExtendTextPreference for the cast. Cards unknown to CardInfoManager,
     * keep-activated cards and non-Mifare cards are skipped. For example, door cards with 2, 0 and
     * 3 fences give fenceCardCount 2, fenceTotal 5 and noFenceCardCount 1.
     */
    private void updateCategoryFenceInfo(PreferenceCategory category) {
        fenceCardCount = 0;
        fenceTotal = 0;
        noFenceCardCount = 0;

        int preferenceCount = category.getPreferenceCount();
        for (int position = 0; position < preferenceCount; position++) {
            ExtendTextPreference pref = (ExtendTextPreference) category.getPreference(position);
            RfCardCacheData data = new RfCardCacheData(pref.getKey());

            CardInfo cardInfo = CardInfoManager.getInstance(getContext()).getCardInfo(data.getAid());
            if (cardInfo == null) {
                continue;
            }

            if (cardInfo.isKeepActivated()) {
                continue;
            }

            if (!cardInfo.isMiFareCard()) {
                continue;
            }

            int n = GeoFencingClient.getInstance().countFences(cardInfo.mAid);
            if (n > 0) {
                fenceTotal += n;
                fenceCardCount++;
                setFenceSummary(pref, getContext().getString(R.string.swiping_intelligent_selection_fence_number, n), R.color.swiping_intelligent_selection_fence_normal_text_color);
            } else {
                noFenceCardCount++;
                setFenceSummary(pref, getContext().getString(R.string.swiping_settings_intelligent_pick_card_fence_empty), R.color.swiping_intelligent_selection_fence_text_color);
            }
        }
    }

    /**
     * These static forwarders let the anonymous callbacks reach the private methods through an
     * explicit instance.
     */
    static void reloadPreferences(IntelligentPickCardSettings obj) {
        obj.setupPreferences();
    }

    static void onGeofenceFailed(IntelligentPickCardSettings obj) {
        obj.onGeofenceLoadFailed();
    }

    static void saveCard(IntelligentPickCardSettings obj, CardInfo cardInfo) {
        obj.saveSelectedCard(cardInfo);
    }

    static void openCardLocation(IntelligentPickCardSettings obj, CardInfo cardInfo) {
        obj.openCardLocationList(cardInfo);
    }

    /**
     * Adds one radio button per transit card and checks the one whose ID matches savedTransitAid.
     * When none matched but transit cards exist, bindFirstCard chooses from all of them.
     * hasTransCard later decides whether onActivated attaches the transit list.
     */
    private void addTransCardPreferences() {
        List<CardInfo> unselectedTransCards = new ArrayList<>();
        boolean usedForIntelligent = false;

        for (CardInfo cardInfo : cardList) {
            if (cardInfo.isTransCard()) {
                ServerIconRadioButtonPreference pref = createServerIconPreference(cardInfo);
                hasTransCard = true;

                unselectedTransCards.add(cardInfo);
                busCategory.addPreference(pref);

                if (cardInfo.isCardId(savedTransitAid)) {
                    busCategory.setCheckedPreference(pref);
                    usedForIntelligent = true;
                }
            }
        }

        // if not select any card, bind the first card
        if (!usedForIntelligent) {
            if (!unselectedTransCards.isEmpty()) {
                bindFirstCard(unselectedTransCards);
            }
        }
    }

    /**
     * The counters are reset here because createMifareCardPreference adds to them for each card.
     * hasMifareCard later decides whether onActivated attaches the door list.
     */
    private void addMifareCardPreferences() {
        fenceCardCount = 0;
        fenceTotal = 0;
        noFenceCardCount = 0;

        for (CardInfo cardInfo : cardList) {
            if (!cardInfo.isMiFareCard()) {
                continue;
            }
            hasMifareCard = true;
            ExtendTextPreference mifarePref = createMifareCardPreference((MifareCardInfo) cardInfo);
            optionalDoorTitle.addPreference(mifarePref);
        }
    }

    /**
     * Mifare cards are recognised by their class, and other cards only when they are transit
     * cards.
     */
    private void addAllCardPreferences() {
        fenceCardCount = 0;
        fenceTotal = 0;
        for (CardInfo cardInfo : cardList) {
            ExtendTextPreference pref = null;
            if (cardInfo instanceof MifareCardInfo) {
                pref = createMifareCardPreference((MifareCardInfo) cardInfo);
            } else if (cardInfo.isTransCard()) {
                pref = createTransCardPreference(cardInfo);
            }
            smartSelectTitle.addPreference(pref);
        }
    }

    /**
     * The fallback face depends on the parity of mCardFace: 3 gives face1 and 4 gives face2. In
     * Java, -1 % 2 is -1, so a negative odd value also gives face2. Fence summaries and the click
     * handler are added only when geofencing is available.
     */
    private ExtendTextPreference createMifareCardPreference(MifareCardInfo cardInfo) {
        ExtendTextPreference mifarePref = new ExtendTextPreference(getContext());
        mifarePref.setKey(new RfCardCacheData(cardInfo, 2).buildCacheStr());
        mifarePref.setTitle(cardInfo.mCardName);
        mifarePref.setPersistent(false);

        mifarePref.loadIcon(cardInfo.getImageUrl(),
                (cardInfo.mCardFace % 2 == 1) ? R.drawable.mifare_card_face1 : R.drawable.mifare_card_face2);

        // Keep-activated cards get a "not needed" summary and cannot be picked as items.
        if (!cardInfo.isKeepActivated()) {
            if (SelectCardConfigManager.getInstance().isGeoFenceAvailable(getContext())) {
                int n = GeoFencingClient.getInstance().countFences(cardInfo.mAid);
                if (n > 0) {
                    fenceTotal += n;
                    fenceCardCount++;
                    setFenceSummary(mifarePref, getContext().getString(R.string.swiping_intelligent_selection_fence_number, n), R.color.swiping_intelligent_selection_fence_normal_text_color);
                } else {
                    noFenceCardCount++;

                    setFenceSummary(mifarePref, getContext().getString(R.string.swiping_settings_intelligent_pick_card_fence_empty), R.color.swiping_intelligent_selection_fence_text_color);
                }

                mifarePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Fences are counted again at click time, so fences added after the
                        // summary was built are taken into account. With none, the map pick-point
                        // screen opens with request code 2. Otherwise the location list opens.
                        if (GeoFencingClient.getInstance().countFences(cardInfo.mAid) < 1) {
                            Intent intent = new Intent(getContext(), SwipingCardLocationMapPickPointActivity.class);
                            intent.putExtra("card_info", cardInfo);
                            Bundle bundle = new Bundle();
                            bundle.putString("extra_source_channel", host.getSourceChannel());
                            intent.putExtras(bundle);
                            ViewUtils.startFragmentActivityForResult(getPreferenceHost(), intent, 2);
                        } else {
                            openCardLocation(IntelligentPickCardSettings.this, cardInfo);
                        }
                        return true;
                    }
                });
            }
        } else {
            setFenceSummary(mifarePref, getContext().getString(R.string.swiping_settings_intelligent_pick_card_fence_not_need), R.color.swiping_intelligent_selection_fence_normal_text_color);
            mifarePref.setItemSelectable(false);
        }
        return mifarePref;
    }

    /**
     * The icon prefers the HD GIF background URL and falls back to the plain background. These
     * rows are never item-selectable, and with reader strategy they are not selectable at all.
     */
    private ExtendTextPreference createTransCardPreference(CardInfo cardInfo) {
        ExtendTextPreference transCardPref = new ExtendTextPreference(getContext());
        transCardPref.setKey(new RfCardCacheData(cardInfo, 2).buildCacheStr());

        transCardPref.setTitle(cardInfo.mCardName);
        transCardPref.setPersistent(false);

        String iconUrl = cardInfo.mCardUIInfo.mCardGifBgHdUrl;
        if (TextUtils.isEmpty(iconUrl)) {
            iconUrl = cardInfo.mCardUIInfo.getBackground();
        }
        transCardPref.loadIcon(iconUrl, R.drawable.ic_transport_default);

        if (SelectCardConfigManager.getInstance().isReaderStrategyAvailable()) {
            transCardPref.setSelectable(false);
        }

        transCardPref.setItemSelectable(false);

        return transCardPref;
    }

    /**
     * Radio-button version of the transit row for busCategory. Its key format matches the lookup
     * in saveSelectedCard.
     */
    private ServerIconRadioButtonPreference createServerIconPreference(CardInfo cardInfo) {
        ServerIconRadioButtonPreference pref = new ServerIconRadioButtonPreference(getContext());
        pref.setKey(new RfCardCacheData(cardInfo, 2).buildCacheStr());

        pref.setTitle(cardInfo.mCardName);
        pref.setPersistent(false);

        String iconUrl = cardInfo.mCardUIInfo.mCardGifBgHdUrl;
        if (TextUtils.isEmpty(iconUrl)) {
            iconUrl = cardInfo.mCardUIInfo.getBackground();
        }
        pref.loadIcon(iconUrl, R.drawable.ic_transport_default);

        if (SelectCardConfigManager.getInstance().isReaderStrategyAvailable()) {
            pref.setSelectable(false);
        }

        return pref;
    }

    private void saveAidFromData(RfCardCacheData data) {
        PreferenceUtils.putString(getContext(), "key_rf_intelligent_transit_card_aid", data.getAid());
    }

    /**
     * Must run before anything else here, because it assigns the preference fields the other
     * methods use. Every category is detached and emptied, so nothing shows until onActivated
     * attaches what applies. The switch listener passes 3 to the host when checked and 4 when
     * unchecked, and always accepts the change.
     */
    void init() {
        pickCardSwitch = (CheckBoxPreference) screen.findPreference("key_intelligent_pick_card");
        optionalBusTitle = (PreferenceCategory) screen.findPreference("key_intelligent_pick_card_optional_bus_title");
        busCategory = (RadioButtonPreferenceCategory) screen.findPreference("key_intelligent_pick_card_optional_bus");
        optionalDoorTitle = (PreferenceCategory) screen.findPreference("key_intelligent_pick_card_optional_door_title");
        optionalBusTitle.removePreference(busCategory);
        screen.removePreference(optionalBusTitle);
        optionalDoorTitle.removeAll();
        screen.removePreference(optionalDoorTitle);
        smartSelectTitle = (PreferenceCategory) screen.findPreference("key_intelligent_pick_card_optional_smart_select_card_title");
        screen.removePreference(smartSelectTitle);
        smartSelectTitle.removeAll();

        pickCardSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((boolean) newValue) {
                    host.setTitleRes(3);
                } else {
                    host.setTitleRes(4);
                }
                return true;
            }
        });
    }

    boolean isEnabled() {
        return featureEnabled;
    }

    /**
     * The cloud strategy is synced first so that the three availability checks read fresh config.
     * The feature is on when any one of them is available.
     */
    boolean updateEnabledState() {
        Context context = getContext();
        SelectCardConfigManager config = SelectCardConfigManager.getInstance();
        config.syncCloudControlStrategy(context);
        featureEnabled = config.isGeoFenceAvailable(context)
                || config.isReaderStrategyAvailable()
                || config.isWifiPerceptionAvailable();

        return featureEnabled;
    }

    /**
     * The list is stored before branching because both setupPreferences and the geofence callback
     * path read it.
     */
    void onCardListChanged(List<CardInfo> cardList) {
        this.cardList = cardList;

        if (!featureEnabled) {
            host.finishHost();
        } else if (SelectCardConfigManager.getInstance().isGeoFenceAvailable(getContext())) {
            startGeofenceListening();
        } else {
            setupPreferences();
        }
    }

    /**
     * Mode 3 activates and pushes to the daemon the card tied to the fence named by the stored
     * enter-location key. If there is no such fence or card, the daemon card is left alone. Mode 4
     * deactivates and clears the daemon card, and mode 1 only deactivates; both clear the stored
     * smart-pick flag. Other values skip the switch. Card selection on the device is turned on
     * only for mode 3 with reader strategy available.
     */
    void onPickModeChanged(int pickMode) {
        switch (pickMode) {
            case 3:
                activate();
                String fenceName = PreferenceUtils.getString(getContext(), "PREF_KEY_ENTER_LOCATION", null);
                Fence fence = GeoFencingClient.getInstance().getFenceByName(fenceName);
                String aid = fence != null ? fence.getAid() : null;
                CardInfo cardInfo = CardInfoManager.getInstance(getContext()).getCardInfo(aid);
                if (cardInfo != null) {
                    DaemonService.updateCardInfo(getContext(), cardInfo, false);
                }
                break;
            case 4:
                deactivate(false);
                DaemonService.updateCardInfo(getContext(), null, false);
                break;
            case 1:
                deactivate(false);
                break;
        }

        DeviceUtils.setSelectCard(3 == pickMode &&
                SelectCardConfigManager.getInstance().isReaderStrategyAvailable());
    }

    /**
     * Only radio keys that parse to pick type 2 (the type used when keys are built here) save
     * their AID.
     */
    void onRadioSelected(Preference preference) {
        if (!featureEnabled) {
            return;
        }

        if (preference instanceof RadioButtonPreference) {
            RadioButtonPreference radioPreference = (RadioButtonPreference) preference;
            RfCardCacheData cardData = new RfCardCacheData(radioPreference.getKey());
            if (cardData.getPickType() == 2) {
                saveAidFromData(cardData);
            }
        }
    }

    /**
     * Empties the three lists but leaves them attached to or detached from the screen as they
     * were.
     */
    void clearPreferences() {
        busCategory.removeAll();
        optionalDoorTitle.removeAll();
        smartSelectTitle.removeAll();
    }

    void setGeofenceEnabled(boolean isEnabled) {
        GeoFencingClient.getInstance().setFenceEnabled(isEnabled);
    }

    /**
     * The switch is hidden, and forceDisable true keeps the stored smart-pick flag for the next
     * visit.
     */
    void resetStateOnExit() {
        setSwitchSelectable(false);
        deactivate(true);
    }

    void setSwitchChecked(boolean isChecked) {
        pickCardSwitch.setChecked(isChecked);
    }

    void setPickEnabled(boolean enabled) {
        pickCardSwitch.setEnabled(enabled);
    }

    void setPickSummary(CharSequence summary) {
        pickCardSwitch.setSummary(summary);
    }

    /**
     * Toggles the switch's visibility.
     */
    void setSwitchSelectable(boolean selectable) {
        pickCardSwitch.setVisible(selectable);
    }

    /**
     * A null preference is ignored, and the colour spans the whole summary.
     */
    void setFenceSummary(ExtendTextPreference pref, CharSequence summary, int colorResId) {
        if (pref == null) {
            return;
        }

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(summary);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(colorResId)), 0, summary.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pref.setSummary(spannableStringBuilder);
    }

    /**
     * Reads counters from the last build or refresh. Any open dialog is dismissed and the host
     * refreshed when geofencing is unavailable, when reader strategy and Wi-Fi perception are both
     * available, or when no card lacks fences. For example, geofencing on, reader strategy off and
     * 2 cards without fences shows the dialog.
     */
    void checkFenceDialog() {
        if (!featureEnabled) {
            return;
        }

        if ((!SelectCardConfigManager.getInstance().isGeoFenceAvailable(getContext())
                || (SelectCardConfigManager.getInstance().isReaderStrategyAvailable()
                && SelectCardConfigManager.getInstance().isWifiPerceptionAvailable()))
                || getNoFenceCardCount() <= 0) {
            if (fenceDialog != null) {
                fenceDialog.dismissWithoutAnimation();
            }
            host.refresh();
        } else {
            showEmptyFenceDialog();
        }
    }

    /**
     * Recounts from whichever list is currently attached, checking the door list first. When
     * neither is attached, the counters stay as they were.
     */
    void refreshFenceStatus() {
        if (optionalDoorTitle.getParent() == screen) {
            updateCategoryFenceInfo(optionalDoorTitle);
        } else if (smartSelectTitle.getParent() == screen) {
            updateCategoryFenceInfo(smartSelectTitle);
        }
    }

    /**
     * Runs only while active and with transit cards present. The card saved under the shared key
     * is pushed to the daemon when the daemon holds no known card, or holds a different transit
     * card. A non-transit daemon card is left in place.
     */
    public void syncDaemonCard() {
        if (!isActive() || !hasTransCard) {
            return;
        }

        CardInfo intelligentCardInfo = CardInfoManager.getInstance(getContext())
                .getCardInfo(PreferenceUtils.getString(getContext(), "key_rf_intelligent_transit_card_aid", null));
        if (null == intelligentCardInfo) {
            return;
        }

        RfCardCacheData daemonData = PreferenceUtils.getRfCardCacheData(getContext(), false);
        CardInfo daemonCardInfo = CardInfoManager.getInstance(getContext()).getCardInfo(daemonData.getAid());
        if (daemonCardInfo == null || (daemonCardInfo.isTransCard() && !daemonCardInfo.isCardId(intelligentCardInfo.mAid))) {
            DaemonService.updateCardInfo(getContext(), intelligentCardInfo, false);
        }
    }

    @Override
    RadioButtonPreferenceCategory getRadioCategory() {
        return busCategory;
    }

    /**
     * Checks the switch and stores the smart-pick flag before choosing the UI. With the feature
     * off, geofencing is disabled and no list is attached. Otherwise the combined list, or the
     * transit and door lists that have cards, are attached. Geofencing is then enabled and a Wi-Fi
     * registration check is scheduled.
     */
    @Override
    void onActivated() {
        pickCardSwitch.setChecked(true);

        SelectCardPreferenceUtil.setSmartPickCardEnabled(getContext(), true);
        SelectCardConfigManager config = SelectCardConfigManager.getInstance();

        if (!featureEnabled) {
            setGeofenceEnabled(false);
            Logger.info("geo fence, reader strategy and wifi perception are both disabled on cloud, so stop add ui and disable geo fence");
            return;
        } else if (config.isReaderStrategyAvailable() || config.isWifiPerceptionAvailable()) {
            smartSelectTitle.setVisible(true);
            screen.addPreference(smartSelectTitle);
        } else {
            if (hasTransCard) {
                optionalBusTitle.addPreference(busCategory);
                optionalBusTitle.setVisible(true);
                screen.addPreference(optionalBusTitle);
            }
            if (hasMifareCard) {
                optionalDoorTitle.setVisible(true);
                screen.addPreference(optionalDoorTitle);
            }
        }
        setGeofenceEnabled(true);
        WifiPerceptionPickCardHelper.Companion.scheduleRegistrationCheck();
    }

    /**
     * The stored flag is cleared only for a non-forced call with a context. All lists are detached
     * whichever were shown, geofencing is disabled, and the Wi-Fi helper is marked disabled by
     * cloud when Wi-Fi perception is not enabled there.
     */
    @Override
    void onDeactivated(boolean forceDisable) {
        pickCardSwitch.setChecked(false);

        Context context = getContext();
        if (context != null && !forceDisable) {
            SelectCardPreferenceUtil.setSmartPickCardEnabled(context, false);
        }

        optionalBusTitle.removePreference(busCategory);
        screen.removePreference(optionalBusTitle);

        screen.removePreference(optionalDoorTitle);

        screen.removePreference(smartSelectTitle);

        setGeofenceEnabled(false);
        WifiPerceptionPickCardHelper.Companion.setDisabledByCloud(!SelectCardConfigManager.getInstance().isWifiPerceptionEnabledOnCloud(getContext()));
    }

    int getFenceCardCount() {
        return fenceCardCount;
    }

    int getFenceTotal() {
        return fenceTotal;
    }

    /**
     * checkFenceDialog uses this count to decide between the dialog and a refresh.
     */
    int getNoFenceCardCount() {
        return noFenceCardCount;
    }
}
