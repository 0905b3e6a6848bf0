/*
 * Actions a result page delegates for one outcome: text link with or without a card, main button,
 * state change and back key.
 */
package com.miui.tsmclient.ui.result;

import com.miui.dalmedor.entity.CardInfo;

import miui.app.Fragment;

public interface ResultState {

    void opTextForward(Fragment fragment);

    void opTextForward(Fragment fragment, CardInfo cardInfo);

    void opBtnForward(Fragment fragment, CardInfo cardInfo);

    void onChange(Fragment fragment, CardInfo cardInfo);

    void onBackPressed(Fragment fragment, CardInfo cardInfo);

}
