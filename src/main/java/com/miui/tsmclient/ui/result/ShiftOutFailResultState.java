/*
 * Result actions after a failed shift-out: both exits return RESULT_CANCELED to the caller, and
 * the key_auto_retry extra tells them apart.
 */
package com.miui.tsmclient.ui.result;

import android.app.Activity;
import android.content.Intent;

import com.miui.dalmedor.entity.CardInfo;

import miui.app.Fragment;

public class ShiftOutFailResultState implements ResultState {

    @Override
    public void opTextForward(Fragment fragment) {

    }

    @Override
    public void opTextForward(Fragment fragment, CardInfo cardInfo) {

    }

    @Override
    public void opBtnForward(Fragment fragment, CardInfo cardInfo) {
        setResult(fragment, true);
    }

    @Override
    public void onChange(Fragment fragment, CardInfo cardInfo) {

    }

    @Override
    public void onBackPressed(Fragment fragment, CardInfo cardInfo) {
        setResult(fragment, false);
    }

    /**
     * isAutoRetry is true from the button and false from back, so the launching activity can read
     * which exit was taken.
     */
    private void setResult(Fragment fragment, boolean isAutoRetry) {
        Intent intent = new Intent();
        intent.putExtra("key_auto_retry", isAutoRetry);
        fragment.getActivity().setResult(Activity.RESULT_CANCELED, intent);
        fragment.getActivity().finish();
    }
}
