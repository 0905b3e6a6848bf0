/*
 * Result actions after a failed shift-in. Only the button and the back key act: the button returns
 * to the card introduction and back closes the activity. The text links and state change do
 * nothing.
 */
package com.miui.tsmclient.ui.result;

import android.content.Intent;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ui.CardIntroActivity;

import miui.app.Fragment;

public class ShiftInFailResultState implements ResultState {

    @Override
    public void opTextForward(Fragment fragment) {

    }

    @Override
    public void opTextForward(Fragment fragment, CardInfo cardInfo) {

    }

    @Override
    public void opBtnForward(Fragment fragment, CardInfo cardInfo) {
        Intent intent = new Intent(fragment.getContext(), CardIntroActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("card_info", cardInfo);
        intent.putExtras(bundle);
        // CLEAR_TOP drops the activities above a card-intro activity already in the task before it
        // is shown; this activity is then finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fragment.getContext().startActivity(intent);
        fragment.getActivity().finish();
    }

    @Override
    public void onChange(Fragment fragment, CardInfo cardInfo) {

    }

    @Override
    public void onBackPressed(Fragment fragment, CardInfo cardInfo) {
        fragment.getActivity().finish();
    }
}
