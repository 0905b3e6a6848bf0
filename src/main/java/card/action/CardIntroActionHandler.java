package card.action;

import android.content.Intent;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ui.CardIntroActivity;

import miuix.appcompat.app.g0_2;

public class CardIntroActionHandler implements CardActionHandler {

    @Override
    public void onRecharge(g0_2 listener, CardInfo cardInfo) {

    }

    @Override
    public void onPrimaryAction(g0_2 listener, CardInfo cardInfo) {
        Intent targetIntent = new Intent(listener.getContext(), CardIntroActivity.class);
        Bundle sdkBundle = new Bundle();
        sdkBundle.putParcelable("card_info", cardInfo);
        targetIntent.putExtras(sdkBundle);
        // CLEAR_TOP without SINGLE_TOP finishes an existing CardIntroActivity and recreates it
        // rather than reusing it.
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        listener.getContext().startActivity(targetIntent);
        listener.getActivity().finish();
        // This must come after finish() so the closing transition is suppressed too. A value of 0
        // means no animation.
        listener.getActivity().overridePendingTransition(0, 0);
    }

    @Override
    public void onAutoRecharge(g0_2 listener, CardInfo cardInfo) {

    }

    @Override
    public void onCancel(g0_2 listener, CardInfo cardInfo) {
        listener.getActivity().finish();
    }

    @Override
    public void onUpdateCard(g0_2 listener, CardInfo cardInfo) {

    }
}
