/*
 * Closes the host activity with RESULT_OK on both the primary action and cancel, so the caller
 * sees the same success code either way. The other callbacks do nothing.
 */
package card.action;

import android.app.Activity;

import com.miui.dalmedor.entity.CardInfo;

import miuix.appcompat.app.Fragment;

public class FinishWithOkHandler implements CardActionHandler {

    private void finishWithOk(Fragment listener) {
        // A null listener or a null getActivity() makes this a silent no-op.
        if (listener != null && listener.getActivity() != null) {
            // The result is set before finish so it reaches the activity that started this one. No
            // data intent is attached.
            listener.getActivity().setResult(Activity.RESULT_OK);
            listener.getActivity().finish();
        }
    }

    @Override
    public void onRecharge(Fragment listener, CardInfo cardInfo) {

    }

    @Override
    public void onPrimaryAction(Fragment listener, CardInfo cardInfo) {
        finishWithOk(listener);
    }

    @Override
    public void onAutoRecharge(Fragment listener, CardInfo cardInfo) {

    }

    @Override
    public void onCancel(Fragment listener, CardInfo cardInfo) {
        finishWithOk(listener);
    }

    @Override
    public void onUpdateCard(Fragment listener, CardInfo cardInfo) {

    }
}
