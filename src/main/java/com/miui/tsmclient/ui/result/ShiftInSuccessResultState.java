/*
 * Result actions after a successful shift-in. Both the button and the back key go to the
 * issued-card list and finish this activity, and a state change turns off Android Beam. The text
 * links do nothing.
 */
package com.miui.tsmclient.ui.result;

import android.content.Intent;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ui.IssuedTransCardListActivity;
import com.miui.dalmedor.util.NfcUtils;

import miui.app.Fragment;

public class ShiftInSuccessResultState implements ResultState {

    @Override
    public void opTextForward(Fragment fragment) {

    }

    @Override
    public void opTextForward(Fragment fragment, CardInfo cardInfo) {

    }

    @Override
    public void opBtnForward(Fragment fragment, CardInfo cardInfo) {
        startIssuedListActivity(fragment, cardInfo);
    }

    @Override
    public void onChange(Fragment fragment, CardInfo cardInfo) {
        NfcUtils.disableAndroidBeam(fragment.getContext());
    }

    @Override
    public void onBackPressed(Fragment fragment, CardInfo cardInfo) {
        startIssuedListActivity(fragment, cardInfo);
    }

    private void startIssuedListActivity(Fragment fragment, CardInfo cardInfo) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("card_info", cardInfo);
        Intent intent = new Intent(fragment.getActivity(), IssuedTransCardListActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing list activity forward with the new card
        // extra through onNewIntent, rather than creating another.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(bundle);
        fragment.startActivity(intent);
        fragment.getActivity().finish();
    }
}
