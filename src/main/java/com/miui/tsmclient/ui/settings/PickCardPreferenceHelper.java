/*
 * Base class for helpers that manage one group of pick-card preferences on a screen supplied by an
 * IPickCardUI. The UI object is the single source of screen, context, activity and fragment.
 * Subclasses build their preferences, fill them from a card list and react to clicks and
 * pick-method changes. displayContent and hideContent set a shared enabled flag before calling the
 * subclass hooks, and getCheckedCardType maps the subclass's checked radio row back to a card
 * type.
 */
package com.miui.tsmclient.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.RfCardCacheData;
import com.miui.dalmedor.ui.settings.IPickCardUI;

import java.util.List;

import miui.preference.PreferenceFragment;
import miui.preference.RadioButtonPreferenceCategory;

abstract class PickCardPreferenceHelper {
    /**
     * Pick-method change codes passed to IPickCardUI.pickTypeChange and to onPickMethodChange;
     * each way has an open and a close code.
     */
    static final int PICK_CARD_WAY_QUICK_OPEN = 1;
    static final int PICK_CARD_WAY_QUICK_CLOSE = 2;
    static final int PICK_CARD_WAY_INTELLIGENT_OPEN = 3;
    static final int PICK_CARD_WAY_INTELLIGENT_CLOSE = 4;
    PreferenceScreen mScreen;
    IPickCardUI mPickCardUI;

    private boolean isEnable;

    PickCardPreferenceHelper(IPickCardUI pickCardUI) {
        mPickCardUI = pickCardUI;
        mScreen = mPickCardUI.getScreen();
    }

    Context getContext() {
        return mPickCardUI.getContext();
    }

    Activity getActivity() {
        return mPickCardUI.getActivity();
    }

    PreferenceFragment getFragment() {
        return mPickCardUI.getFragment();
    }

    boolean isEnable() {
        return isEnable;
    }

    private void setEnable(boolean enable) {
        isEnable = enable;
    }

    abstract void initPreference();

    abstract void loadData(List<CardInfo> cardInfoList);

    abstract void onPreferenceClick(Preference preference);

    abstract void tryExit();

    abstract void onPickMethodChange(int type);

    abstract void onDisplayContent();

    abstract void onHideContent();

    abstract RadioButtonPreferenceCategory getCheckedCardGroup();

    void displayContent() {
        // With no context the call returns early, so neither the enabled flag nor the subclass
        // hook changes.
        if (getContext() == null) return;
        setEnable(true);
        onDisplayContent();
    }

    void hideContent() {
        if (getContext() == null) return;
        setEnable(false);
        onHideContent();
    }

    public String getCheckedCardType() {
        RadioButtonPreferenceCategory cardGroup = getCheckedCardGroup();
        if (cardGroup != null && cardGroup.getCheckedPreference() != null) {
            // Row keys are cache strings that RfCardCacheData parses back to an AID, which
            // CardInfoManager then resolves to a card.
            String key = cardGroup.getCheckedPreference().getKey();
            RfCardCacheData rfCardCacheData = new RfCardCacheData(key);
            CardInfoManager infoManager = CardInfoManager.getInstance(getContext());
            CardInfo cardInfo = infoManager.getCardInfo(rfCardCacheData.getAid());
            if (cardInfo != null) {
                return cardInfo.getCardType();
            }
        }
        // Reached when no row is checked or no card matches the parsed AID.
        return "";
    }
}
