/*
 * Base for a settings section drawn on a host's preference screen, reached through SettingsHost
 * for context, activity and fragment. activate and deactivate set the active flag before calling
 * the subclass hooks, and both do nothing when the host has no context. getSelectedCard turns the
 * checked radio preference's key back into a CardInfo.
 */
package com.miui.dalmedor.ui.settings;

import android.app.Activity;
import android.content.Context;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.RfCardCacheData;

import miuix.preference.RadioButtonPreferenceCategory;
import miuix.preference.PreferenceFragment;

abstract class BaseCardSettings {

    /**
     * Changed only by activate and deactivate, and read through isActive.
     */
    private boolean active;
    SettingsHost host;
    PreferenceScreen screen;

    private void setActive(boolean active) {
        this.active = active;
    }

    BaseCardSettings(SettingsHost host) {
        this.host = host;
        // The screen is read once here, so the host must already hold it when a section is built.
        this.screen = host.getPreferenceScreen();
    }

    void activate() {
        if (getContext() == null) {
            return;
        }

        setActive(true);
        onActivated();
    }

    Activity getActivity() {
        return host.getActivity();
    }

    /**
     * Returns null when there is no radio group, when nothing is checked, or when CardInfoManager
     * knows no card for the AID parsed from the checked key.
     */
    public CardInfo getSelectedCard() {
        RadioButtonPreferenceCategory rbc = getRadioCategory();
        if (rbc == null) {
            return null;
        }

        Preference selectedPrefernce = rbc.getCheckedPreference();

        if (selectedPrefernce == null) {
            return null;
        }

        String cardInfoStr = selectedPrefernce.getKey();
        RfCardCacheData data = new RfCardCacheData(cardInfoStr);

        CardInfo cardInfo = CardInfoManager.getInstance(getContext()).getCardInfo(data.getAid());

        if (cardInfo != null) {
            return cardInfo;
        }

        return null;
    }

    Context getContext() {
        return host.getContext();
    }

    PreferenceFragment getPreferenceHost() {
        return host.getHostFragment();
    }

    abstract RadioButtonPreferenceCategory getRadioCategory();

    abstract void onActivated();

    void deactivate(boolean forceDisable) {
        if (getContext() == null) {
            return;
        }

        setActive(false);
        onDeactivated(forceDisable);
    }

    abstract void onDeactivated(boolean forceDisable);

    boolean isActive() {
        return active;
    }
}
