package card.action;

import android.app.Activity;

import com.miui.dalmedor.entity.CardInfo;

import miuix.appcompat.app.g0_2;

/**
 * Primary and cancel both report RESULT_OK, so the caller cannot tell which one closed the screen.
 */
public class FinishWithOkHandler implements CardActionHandler {

    private void finishWithOk(g0_2 listener) {
        // A null listener or a null getActivity() makes this a silent no-op.
        if (listener != null && listener.getActivity() != null) {
            listener.getActivity().setResult(Activity.RESULT_OK);
            listener.getActivity().finish();
        }
    }

    @Override
    public void onRecharge(g0_2 listener, CardInfo cardInfo) {

    }

    @Override
    public void onPrimaryAction(g0_2 listener, CardInfo cardInfo) {
        finishWithOk(listener);
    }

    @Override
    public void onAutoRecharge(g0_2 listener, CardInfo cardInfo) {

    }

    @Override
    public void onCancel(g0_2 listener, CardInfo cardInfo) {
        finishWithOk(listener);
    }

    @Override
    public void onUpdateCard(g0_2 listener, CardInfo cardInfo) {

    }
}
