/*
 * Handles result-page actions after a transit card is issued. The plain text link opens a guide
 * page in a hybrid web view, while the card variant opens the auto-recharge settings for that
 * card. The button opens the issued-card list, and the back key simply closes the activity.
 */
package com.miui.tsmclient.ui.result;

import android.content.Intent;
import android.os.Bundle;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DeductInfo;
import com.miui.dalmedor.ui.AutoRechargeSettingActivity;
import com.miui.dalmedor.ui.IssuedTransCardListActivity;
import com.miui.dalmedor.util.NfcUtils;
import com.miui.dalmedor.util.Utility;
import com.miui.dalmedor.util.WebViewHelper;

import miui.app.Fragment;

public class IssueCardSuccessResultState implements ResultState {

    private static final String BUSCARD_GUIDE_URL = "https://guide.example/views/busCard-guide/";
    /**
     * Request code sent with the auto-recharge settings launch, so the result returns to the
     * fragment's onActivityResult under this code.
     */
    private static final int ISSUE_CARD_SUCCESS = 1;

    @Override
    public void opTextForward(Fragment fragment) {
        WebViewHelper.startNextPayHybrid(fragment, BUSCARD_GUIDE_URL, fragment.getString(R.string.trans_card_title));
    }

    @Override
    public void opTextForward(Fragment fragment, CardInfo cardInfo) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("card_info", cardInfo);
        // A newly created DeductInfo goes with the card rather than an existing one.
        bundle.putParcelable("deduct_info", new DeductInfo());
        Intent intent = new Intent(fragment.getActivity(), AutoRechargeSettingActivity.class);
        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, ISSUE_CARD_SUCCESS);
    }

    @Override
    public void opBtnForward(Fragment fragment, CardInfo cardInfo) {
        startIssuedListActivity(fragment, cardInfo);
    }

    @Override
    public void onChange(Fragment fragment, CardInfo cardInfo) {
        NfcUtils.disableAndroidBeam(fragment.getContext());
        // On a state change, Android Beam is turned off and the double-press power setting is
        // applied for this card.
        Utility.setDoublePressPower(fragment.getContext(), cardInfo);
    }

    @Override
    public void onBackPressed(Fragment fragment, CardInfo cardInfo) {
        fragment.getActivity().finish();
    }

    private void startIssuedListActivity(Fragment fragment, CardInfo cardInfo) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("card_info", cardInfo);
        Intent intent = new Intent(fragment.getActivity(), IssuedTransCardListActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a list activity already in the task: it closes the
        // activities above it and delivers this intent to onNewIntent instead of stacking a second
        // copy. The current activity is then finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(bundle);
        fragment.startActivity(intent);
        fragment.getActivity().finish();
    }
}
