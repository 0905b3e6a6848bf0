package card.action;

import com.miui.dalmedor.entity.CardInfo;

import miuix.appcompat.app.g0_2;

/**
 * Primary and cancel both only call finish() on getActivity() and set no result. Recharge, auto-recharge
 * and card update do nothing.
 */
public class FinishOnlyActionHandler implements CardActionHandler {

    private void finishActivity(g0_2 listener) {
        listener.getActivity().finish();
    }

    @Override
    public void onRecharge(g0_2 listener, CardInfo cardInfo) {
    }

    @Override
    public void onPrimaryAction(g0_2 listener, CardInfo cardInfo) {
        finishActivity(listener);
    }

    @Override
    public void onAutoRecharge(g0_2 listener, CardInfo cardInfo) {
    }

    @Override
    public void onCancel(g0_2 listener, CardInfo cardInfo) {
        finishActivity(listener);
    }

    @Override
    public void onUpdateCard(g0_2 listener, CardInfo cardInfo) {

    }
}
