package card.action;

import android.content.Intent;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.ui.MifareCardListActivity;
import com.miui.dalmedor.util.NextPayLinkUtils;

import miuix.appcompat.app.g0_2;

public class MifareCardActionHandler implements CardActionHandler {

    /**
     * 1 makes the primary action only finish. Any other value, including the default 0, opens the
     * card list.
     */
    private int mode;

    private void openMifareCardList(g0_2 listener, CardInfo cardInfo) {
        // A MifareCardInfo that supports download skips the list and only finishes.
        if (cardInfo instanceof MifareCardInfo && cardInfo.isSupportDownload()) {
            listener.getActivity().finish();
            return;
        }

        Bundle sdkBundle = new Bundle();
        sdkBundle.putParcelable("card_info", cardInfo);
        Intent intent = new Intent(listener.getActivity(), MifareCardListActivity.class);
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
        if (mode == 1) {
            listener.getActivity().finish();
        } else {
            openMifareCardList(listener, cardInfo);
        }
    }

    @Override
    public void onAutoRecharge(g0_2 listener, CardInfo cardInfo) {

    }

    @Override
    public void onCancel(g0_2 listener, CardInfo cardInfo) {
        listener.getActivity().finish();
    }

    /**
     * Overrides the interface default, which ignores mode. It returns this so the call can be
     * chained right after creation.
     */
    @Override
    public CardActionHandler setMode(int mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public void onUpdateCard(g0_2 listener, CardInfo cardInfo) {
        NextPayLinkUtils.sendDoublePressPowerIntent(listener.getActivity(), cardInfo);
    }
}
