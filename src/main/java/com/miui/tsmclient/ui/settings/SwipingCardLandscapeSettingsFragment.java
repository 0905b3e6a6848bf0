/*
 * Settings fragment for landscape card picking that serves as the IPickCardUI for a
 * LandscapePickCardPreferenceHelper. It inflates the preference XML and creates the helper. Once
 * the view exists, the helper finds its preferences and is filled with the card list from the
 * fragment arguments. Preference clicks and detach are forwarded to the helper, and the remaining
 * IPickCardUI callbacks do nothing here.
 */
package com.miui.tsmclient.ui.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ui.settings.IPickCardUI;

import java.util.ArrayList;

import miui.preference.PreferenceFragment;

public class SwipingCardLandscapeSettingsFragment extends PreferenceFragment implements IPickCardUI {
    public static final String KEY_CARD_LIST = "key_card_list";

    private LandscapePickCardPreferenceHelper mLandscapeCardPreferenceHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(R.style.Theme_Light_NoHomeAsUp);
        doCreate(savedInstanceState);
    }

    /**
     * Protected setup step run at the end of onCreate. Preferences must be inflated before the
     * helper is built, because the helper's constructor reads the screen through getScreen.
     */
    protected void doCreate(Bundle savedInstanceState) {
        setThemeRes(R.style.Theme_Light_HomeAsUp);
        addPreferencesFromResource(R.xml.set_swiping_card_landscape_preference);
        mLandscapeCardPreferenceHelper = new LandscapePickCardPreferenceHelper(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(R.color.swiping_card_settings_background);
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        mLandscapeCardPreferenceHelper.onDetach();
        super.onDetach();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        mLandscapeCardPreferenceHelper.onPreferenceClick(preference);
        // The helper sees every tree click first; the framework's own result is still returned.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    protected void initView() {
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.swiping_settings_landscape_swipe_card_function_title);
        }
        // The helper must locate its preferences before cards are loaded into them.
        mLandscapeCardPreferenceHelper.initPreference();
        loadCards();
    }

    private void loadCards() {
        Bundle extras = getArguments();
        ArrayList<CardInfo> cardList = extras.getParcelableArrayList(KEY_CARD_LIST);

        // A missing or empty list returns early, so loadData is never called without cards.
        if (cardList == null || cardList.isEmpty()) {
            return;
        }
        mLandscapeCardPreferenceHelper.loadData(cardList);
    }

    @Override
    public PreferenceScreen getScreen() {
        return getPreferenceScreen();
    }

    @Override
    public void exit() {
    }

    @Override
    public void pickTypeChange(int type) {
    }

    @Override
    public PreferenceFragment getFragment() {
        return this;
    }

    @Override
    public String getIntentFrom() {
        return null;
    }

    @Override
    public void showLoadDialog(int stringId) {
    }

    @Override
    public void hideLoadDialog() {
    }

}
