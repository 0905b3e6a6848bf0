/*
 * Maps each callback to a screen: the primary action opens the issued-card list, recharge opens
 * the recharge screen, and auto-recharge opens its settings screen. Cancel only closes the host,
 * and card update calls two utilities with the fragment's context. Every screen started here
 * receives the card as a parcelable under "card_info".
 */
package card.action;

import android.content.Intent;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DeductInfo;
import com.miui.dalmedor.ui.AutoRechargeSettingActivity;
import com.miui.dalmedor.ui.IssuedTransCardListActivity;
import com.miui.dalmedor.ui.RechargeActivity;
import com.miui.dalmedor.util.NextPayLinkUtils;
import com.miui.dalmedor.util.NfcUtils;

import miuix.appcompat.app.Fragment;

/**
 * Routes card actions to the issued-card list, recharge and auto-recharge screens. Every path
 * except auto-recharge and card update ends by calling finish() on getActivity().
 */
public class CardActionNavigator implements CardActionHandler {

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing list screen in the task: screens above it are
     * cleared and the intent is delivered to it, instead of a second copy being created.
     */
    private void openIssuedCardList(Fragment listener, CardInfo cardInfo) {
        Bundle sdkBundle = new Bundle();
        sdkBundle.putParcelable("card_info", cardInfo);
        Intent intent = new Intent(listener.getActivity(), IssuedTransCardListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(sdkBundle);
        listener.startActivity(intent);
        // Finishing after startActivity keeps this screen out of the back stack, so pressing back
        // from the list does not return here.
        listener.getActivity().finish();
    }

    private void openRecharge(Fragment listener, CardInfo cardInfo) {
        Bundle sdkBundle = new Bundle();
        sdkBundle.putParcelable("card_info", cardInfo);
        Intent intent = new Intent(listener.getActivity(), RechargeActivity.class);
        // Unlike the list, the recharge screen gets no flags, so a new one is stacked even if one
        // already exists.
        intent.putExtras(sdkBundle);
        listener.startActivity(intent);
        listener.getActivity().finish();
    }

    @Override
    public void onRecharge(Fragment listener, CardInfo cardInfo) {
        openRecharge(listener, cardInfo);
    }

    @Override
    public void onPrimaryAction(Fragment listener, CardInfo cardInfo) {
        openIssuedCardList(listener, cardInfo);
    }

    /**
     * The host stays open here. The settings screen is started through the fragment with request
     * code 1, so its result comes back to this fragment's onActivityResult. A freshly constructed
     * DeductInfo goes under "deduct_info".
     */
    @Override
    public void onAutoRecharge(Fragment listener, CardInfo cardInfo) {
        Bundle sdkBundle = new Bundle();
        sdkBundle.putParcelable("card_info", cardInfo);
        DeductInfo deductInfo = new DeductInfo();
        sdkBundle.putParcelable("deduct_info", deductInfo);
        Intent intent = new Intent(listener.getActivity(), AutoRechargeSettingActivity.class);
        intent.putExtras(sdkBundle);
        listener.startActivityForResult(intent, 1);
    }

    @Override
    public void onCancel(Fragment listener, CardInfo cardInfo) {
        listener.getActivity().finish();
    }

    @Override
    public void onUpdateCard(Fragment listener, CardInfo cardInfo) {
        NfcUtils.disableAndroidBeam(listener.getContext());
        NextPayLinkUtils.sendDoublePressPowerIntent(listener.getContext(), cardInfo);
    }
}
