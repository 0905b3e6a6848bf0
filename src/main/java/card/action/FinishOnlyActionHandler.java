package card.action;

import com.miui.dalmedor.entity.CardInfo;

import miuix.appcompat.app.Fragment;

/**
 * Primary and cancel both only call finish() on getActivity() and set no result. Recharge, auto-recharge
 * and card update do nothing.
 */
public class FinishOnlyActionHandler implements CardActionHandler {

    private void finishActivity(Fragment listener) {
        listener.getActivity().finish();
    }

    @Override
    public void onRecharge(Fragment listener, CardInfo cardInfo) {
    }

    @Override
    public void onPrimaryAction(Fragment listener, CardInfo cardInfo) {
        finishActivity(listener);
    }

    @Override
    public void onAutoRecharge(Fragment listener, CardInfo cardInfo) {
    }

    @Override
    public void onCancel(Fragment listener, CardInfo cardInfo) {
        finishActivity(listener);
    }

    @Override
    public void onUpdateCard(Fragment listener, CardInfo cardInfo) {

    }
}
