/*
 * Result actions after a successful shift-out: the button and the back key both return RESULT_OK
 * and finish the activity, and every other action does nothing.
 */
package com.miui.tsmclient.ui.result;

import android.app.Activity;

import com.miui.dalmedor.entity.CardInfo;

import miui.app.Fragment;

public class ShiftOutSuccessResultState implements ResultState {

    @Override
    public void opTextForward(Fragment fragment) {
    }

    @Override
    public void opTextForward(Fragment fragment, CardInfo cardInfo) {
    }

    @Override
    public void opBtnForward(Fragment fragment, CardInfo cardInfo) {
        finish(fragment);
    }

    @Override
    public void onChange(Fragment fragment, CardInfo cardInfo) {
    }

    @Override
    public void onBackPressed(Fragment fragment, CardInfo cardInfo) {
        finish(fragment);
    }

    private void finish(Fragment fragment) {
        // Does nothing when the fragment is null or not attached to an activity.
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        fragment.getActivity().setResult(Activity.RESULT_OK);
        fragment.getActivity().finish();
    }
}
