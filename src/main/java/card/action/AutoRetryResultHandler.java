package card.action;

import android.app.Activity;
import android.content.Intent;

import com.miui.dalmedor.entity.CardInfo;

import miuix.appcompat.app.g0_2;

/**
 * Both exits report RESULT_CANCELED. The caller tells them apart by the "key_auto_retry" extra,
 * which is true from the primary action and false from cancel.
 */
public class AutoRetryResultHandler implements CardActionHandler {

    private void finishWithResult(g0_2 listener, boolean autoRetry) {
        Intent intent = new Intent();
        intent.putExtra("key_auto_retry", autoRetry);
        listener.getActivity().setResult(Activity.RESULT_CANCELED, intent);
        listener.getActivity().finish();
    }

    @Override
    public void onRecharge(g0_2 listener, CardInfo cardInfo) {

    }

    @Override
    public void onPrimaryAction(g0_2 listener, CardInfo cardInfo) {
        finishWithResult(listener, true);
    }

    @Override
    public void onAutoRecharge(g0_2 listener, CardInfo cardInfo) {

    }

    @Override
    public void onCancel(g0_2 listener, CardInfo cardInfo) {
        finishWithResult(listener, false);
    }

    @Override
    public void onUpdateCard(g0_2 listener, CardInfo cardInfo) {

    }
}
