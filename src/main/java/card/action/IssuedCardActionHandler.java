package card.action;

import android.content.Intent;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ui.IssuedTransCardListActivity;
import com.miui.dalmedor.util.NextPayLinkUtils;
import com.miui.dalmedor.util.NfcUtils;

import miuix.appcompat.app.g0_2;

/**
 * Recharge and auto-recharge are no-ops here, unlike in CardActionNavigator.
 */
public class IssuedCardActionHandler implements CardActionHandler {

    private void openIssuedCardList(g0_2 listener, CardInfo cardInfo) {
        Bundle sdkBundle = new Bundle();
        sdkBundle.putParcelable("card_info", cardInfo);
        Intent intent = new Intent(listener.getActivity(), IssuedTransCardListActivity.class);
        // An existing list instance in the task is reused through onNewIntent, and the screens
        // above it are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(sdkBundle);
        listener.startActivity(intent);
        listener.getActivity().finish();
    }

    @Override
    public void onRecharge(g0_2 listener, CardInfo cardInfo) {

    }

    @Override
    public void onPrimaryAction(g0_2 listener, CardInfo cardInfo) {
        openIssuedCardList(listener, cardInfo);
    }

    @Override
    public void onAutoRecharge(g0_2 listener, CardInfo cardInfo) {

    }

    @Override
    public void onCancel(g0_2 listener, CardInfo cardInfo) {
        // Cancel does more than finish: it returns to the issued-card list, the same as the
        // primary action.
        openIssuedCardList(listener, cardInfo);
    }

    @Override
    public void onUpdateCard(g0_2 listener, CardInfo cardInfo) {
        NfcUtils.disableAndroidBeam(listener.getContext());
        NextPayLinkUtils.sendDoublePressPowerIntent(listener.getContext(), cardInfo);
    }
}
