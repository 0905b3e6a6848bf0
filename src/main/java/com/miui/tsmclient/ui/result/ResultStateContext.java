/*
 * A single process-wide holder of the current ResultState, which result pages call into. Whichever
 * state was set last handles every call from all callers. Each method does nothing while no state
 * has been set.
 */
package com.miui.tsmclient.ui.result;

import com.miui.dalmedor.entity.CardInfo;

import miui.app.Fragment;

public class ResultStateContext {

    static ResultStateContext sResultStateContext = new ResultStateContext();
    private ResultState mResultState;

    private ResultStateContext() {
    }

    public static ResultStateContext getInstance() {
        return sResultStateContext;
    }

    /**
     * Replaces the state for every caller of getInstance; passing null turns all the methods into
     * no-ops.
     */
    public void setResultState(ResultState resultState) {
        mResultState = resultState;
    }

    public void opTextForward(Fragment fragment) {
        if (mResultState == null) return;
        mResultState.opTextForward(fragment);
    }

    public void opTextForward(Fragment fragment, CardInfo cardInfo) {
        if (mResultState == null) return;
        mResultState.opTextForward(fragment, cardInfo);
    }

    public void opBtnForward(Fragment fragment, CardInfo cardInfo) {
        if (mResultState == null) return;
        mResultState.opBtnForward(fragment, cardInfo);
    }

    public void onStateChange(Fragment fragment, CardInfo cardInfo) {
        if (mResultState == null) return;
        mResultState.onChange(fragment, cardInfo);
    }

    public void onBackPressed(Fragment fragment, CardInfo cardInfo) {
        if (mResultState == null) return;
        mResultState.onBackPressed(fragment, cardInfo);
    }
}
